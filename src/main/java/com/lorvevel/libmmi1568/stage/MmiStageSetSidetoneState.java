/*
 * Sends one command that turns sidetone on or off for module 0x07 and updates the stored packet
 * from the reply. The flag is kept as a byte, so the same value is both sent and passed to
 * listeners on success.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetSidetoneState extends MmiStage
{
  final short MODULE_ID = 0x07;
  byte mIsEnabled;


  public MmiStageSetSidetoneState(LorvevelMmiMgr1568 lorvevelMmiMgr, boolean isEnabled)
  {
    super(lorvevelMmiMgr);
    TAG = "MmiStageSetSidetoneState";
    // True maps to 1 and false to 0.
    mIsEnabled = isEnabled ? (byte) 0x01 : 0;
    mRaceId = 0x2C82;
    mRaceRespType = RaceId.TYPE_RESP;
  }//public MmiStageSetSidetoneState

  @Override
  public final void genRacePackets()
  {
    // The payload is 0x07, 0x00, then the flag byte.
    byte[] payload = new byte[]{MODULE_ID, (byte) (MODULE_ID >> 8 & 0xFF), mIsEnabled};

    RacePacket p = new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
    mCmdPacketQueue.offer(p);
    mCmdPacketMap.put(TAG, p);
  }//public final void genRacePackets

  @Override
  public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn)
  {
    gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));

    RacePacket p = mCmdPacketMap.get(TAG);
    // The reply checks match the other 0x2C82 stages: command id, at least 9 bytes and the module
    // id echoed in bytes 7 and 8, otherwise NotSend with status code -1.
    if(raceId != mRaceId || payload.length < 9 || payload[7] != MODULE_ID || payload[8] != MODULE_ID >> 8)
    {
      p.setPacketStatusEnum(PacketStatusEnum.NotSend);
      mIsRespSuccess = false;
      mStatusCode = -1;
      return;
    }

    // Byte 6 is the result, and a nonzero value is logged and marks Error without notifying
    // listeners.
    if(payload[6] != 0)          //status
    {
      gLogger.d(TAG, "status= " + Converter.byte2HexStr(payload[6]));
      p.setPacketStatusEnum(PacketStatusEnum.Error);
      mStatusCode = -1;
    }
    else
    {
      p.setPacketStatusEnum(PacketStatusEnum.Success);
      gLorvevelMmiListenerMgr.notifySidetoneState(mIsEnabled);
    }//Success
  }//public final void parsePayloadAndCheckCompeted
}//public class MmiStageSetSidetoneState
