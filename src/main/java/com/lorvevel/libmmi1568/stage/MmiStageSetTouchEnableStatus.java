/*
 * Sends one command that enables or disables touch for module id 0x0000 and maps the reply onto
 * the packet saved under TAG. genRacePackets must run before parsePayloadAndCheckCompeted, which
 * fetches that packet to set NotSend, Error or Success.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetTouchEnableStatus extends MmiStage
{
  short MODULE_ID = 0x0000;
  boolean mIsEnabled;


  public MmiStageSetTouchEnableStatus(LorvevelMmiMgr1568 lorvevelMmiMgr, boolean isEnabled)
  {
    super(lorvevelMmiMgr);
    TAG = "MmiStageSetTouchEnableStatus";
    mIsEnabled = isEnabled;
    mRaceId = 0x2C82;
    mRaceRespType = RaceId.TYPE_RESP;
  }//public MmiStageSetTouchEnableStatus

  @Override
  public final void genRacePackets()
  {
    byte[] payload = new byte[3];
    // Because the module id is 0, the first two payload bytes are both 0x00, and byte 2 is 1 for
    // enabled or 0 for disabled, giving 00 00 01 to enable.
    payload[0] = (byte) (MODULE_ID & 0xFF);
    payload[1] = (byte) ((MODULE_ID >> 8) & 0xFF);

    if(mIsEnabled)
    {
      payload[2] = 0x01;
    }
    else
    {
      payload[2] = 0x00;
    }

    RacePacket p = new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
    mCmdPacketQueue.offer(p);
    mCmdPacketMap.put(TAG, p);
  }//public final void genRacePackets

  @Override
  public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn)
  {
    gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));

    RacePacket p = mCmdPacketMap.get(TAG);
    // Because the module id is zero, bytes 7 and 8 of a matching reply must both be 0; a shorter
    // reply or another command id marks NotSend with status code -1.
    if(raceId != mRaceId || payload.length < 9 || payload[7] != (byte) (MODULE_ID & 0xFF) || payload[8] != (byte) ((MODULE_ID >> 8) & 0xFF))
    {
      p.setPacketStatusEnum(PacketStatusEnum.NotSend);
      mIsRespSuccess = false;
      mStatusCode = -1;
      return;
    }

    // Byte 6 carries the result, and a nonzero value marks Error and suppresses the notification.
    if(payload[6] != 0)
    {
      gLogger.d(TAG, "status= " + Converter.byte2HexStr(payload[6]));
      p.setPacketStatusEnum(PacketStatusEnum.Error);
      mStatusCode = -1;
    }
    else
    {
      p.setPacketStatusEnum(PacketStatusEnum.Success);
      // Listeners receive the requested state as 1 or 0, not a value read back from the reply.
      gLorvevelMmiListenerMgr.notifyTouchOnOff(mIsEnabled ? (byte) 0x01 : (byte) 0x00);
    }//Success
  }//public final void parsePayloadAndCheckCompeted
}//public class MmiStageSetTouchEnableStatus
