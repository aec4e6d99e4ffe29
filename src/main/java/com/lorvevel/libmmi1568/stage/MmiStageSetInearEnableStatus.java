/*
 * Sends one command that sets the enable flag for module id 0x0002 and turns the reply into a
 * packet status. The sent packet is stored in mCmdPacketMap under TAG so
 * parsePayloadAndCheckCompeted can mark it, and on a zero reply status listeners receive the
 * requested state as 1 or 0.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetInearEnableStatus extends MmiStage
{
  short MODULE_ID = 0x0002;
  boolean mIsEnabled;


  public MmiStageSetInearEnableStatus(LorvevelMmiMgr1568 lorvevelMmiMgr, boolean isEnabled)
  {
    super(lorvevelMmiMgr);
    TAG = "MmiStageSetInearEnableStatus";
    mIsEnabled = isEnabled;
    mRaceId = 0x2C82;
    mRaceRespType = RaceId.TYPE_RESP;
  }//public MmiStageSetInearEnableStatus

  @Override
  public final void genRacePackets()
  {
    byte[] payload = new byte[3];
    // The module id goes out low byte first, so 0x0002 is sent as 0x02, 0x00, and the third byte
    // is 1 to enable or 0 to disable.
    payload[0] = (byte) (MODULE_ID & 0xFF);
    payload[1] = (byte) ((MODULE_ID >> 8) & 0xFF);

    if(mIsEnabled)
    {
      payload[2] = 0x01;
    }//enable in-ear
    else
    {
      payload[2] = 0x00;
    }//disable in-ear

    RacePacket p = new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
    mCmdPacketQueue.offer(p);
    mCmdPacketMap.put(TAG, p);
  }//public final void genRacePackets

  @Override
  public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn)
  {
    gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));

    RacePacket p = mCmdPacketMap.get(TAG);
    // The echoed module id is compared byte by byte after the same masking used when sending, so a
    // reply under 9 bytes, or one for another command or module, leaves the packet NotSend with
    // status code -1.
    if(raceId != mRaceId || payload.length < 9 || payload[7] != (byte) (MODULE_ID & 0xFF) || payload[8] != (byte) ((MODULE_ID >> 8) & 0xFF))
    {
      p.setPacketStatusEnum(PacketStatusEnum.NotSend);
      mIsRespSuccess = false;
      mStatusCode = -1;
      return;
    }

    // Byte 6 holds the device result, and any nonzero value is logged and marks the packet Error
    // with no listener notification.
    if(payload[6] != 0)
    {
      gLogger.d(TAG, "status= " + Converter.byte2HexStr(payload[6]));
      p.setPacketStatusEnum(PacketStatusEnum.Error);
      mStatusCode = -1;
    }
    else
    {
      p.setPacketStatusEnum(PacketStatusEnum.Success);
      gLorvevelMmiListenerMgr.notifyIrOnOff(mIsEnabled ? (byte) 0x01 : (byte) 0x00);
    }//Success
  }//public final void parsePayloadAndCheckCompeted
}//public class MmiStageSetInearEnableStatus
