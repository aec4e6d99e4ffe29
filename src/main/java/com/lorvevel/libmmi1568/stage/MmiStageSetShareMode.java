/*
 * Sends one command carrying module id 0x0C and a share mode byte, then checks the reply. This
 * reply layout differs from the 0x2C82 stages: the module id is read from bytes 6 and 7, and the
 * status from byte 8.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetShareMode extends MmiStage
{
  final short MODULE_ID = 0x0C;
  byte mMode;


  public MmiStageSetShareMode(LorvevelMmiMgr1568 lorvevelMmiMgr, byte mode)
  {
    super(lorvevelMmiMgr);
    TAG = "MmiStageSetShareMode";
    mMode = mode;
    mRaceId = 0x0900;
    mRaceRespType = RaceId.TYPE_RESP;
  }

  @Override
  public final void genRacePackets()
  {
    // Converter.shortToBytes supplies the two module id bytes that are copied into payload[0..1],
    // and the mode goes into byte 2 unchanged.
    byte[] module_id = Converter.shortToBytes(MODULE_ID);

    byte[] payload = new byte[3];
    System.arraycopy(module_id, 0, payload, 0, 2);
    payload[2] = mMode;
    RacePacket p = new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
    mCmdPacketQueue.offer(p);
    mCmdPacketMap.put(TAG, p);
  }//public final void genRacePackets

  @Override
  public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn)
  {
    gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));
    // A reply for another command id is ignored without touching the packet or the status code.
    if(raceId != mRaceId)
    {
      return;
    }
    // A reply too short to hold the module id and status counts as failed.
    if(payload.length < 9)
    {
      mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Error);
      mStatusCode = -1;
      return;
    }

    // Bytes 7 and 6 are combined into one short and compared with MODULE_ID, and a mismatch
    // returns as silently as a foreign command id does.
    short module_id = Converter.bytesToShort(payload[7], payload[6]);
    gLogger.d(TAG, "module id = " + module_id);

    if(module_id != MODULE_ID)
    {
      return;
    }

    RacePacket p = mCmdPacketMap.get(TAG);
    if(payload[8] != 0)
    {
      gLogger.d(TAG, "status= " + Converter.byte2HexStr(payload[8]));
      p.setPacketStatusEnum(PacketStatusEnum.Error);
      mStatusCode = -1;
    }
    else
    {
      p.setPacketStatusEnum(PacketStatusEnum.Success);
      // Listeners receive the reply status byte, which is always 0 on this branch.
      gLorvevelMmiListenerMgr.notifySetShareModeStatus(payload[8]);
    }
  }//public final void parsePayloadAndCheckCompeted
}//public class MmiStageSetShareMode
