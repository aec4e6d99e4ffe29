/*
 * Sends one command that sets a 16-bit sidetone level for module 0x06 and marks the stored packet
 * from the reply. On success, listeners get the requested level, not a value read from the reply.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetSidetoneLevel extends MmiStage
{
  final short MODULE_ID = 0x06;
  short mLevel;


  public MmiStageSetSidetoneLevel(LorvevelMmiMgr1568 lorvevelMmiMgr, short level)
  {
    super(lorvevelMmiMgr);
    TAG = "MmiStageSetSidetoneLevel";
    mLevel = level;
    mRaceId = 0x2C82;
    mRaceRespType = RaceId.TYPE_RESP;
  }//public MmiStageSetSidetoneLevel()

  @Override
  public final void genRacePackets()
  {
    // The module id and the level are both written low byte first, so level 0x0123 becomes 0x23,
    // 0x01, and -2 becomes 0xFE, 0xFF.
    byte[] payload = new byte[]{
            MODULE_ID, (byte) (MODULE_ID >> 8),
            (byte) (mLevel & 0xFF), (byte) (mLevel >> 8 & 0xFF)};

    RacePacket p = new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
    mCmdPacketQueue.offer(p);
    mCmdPacketMap.put(TAG, p);
  }

  @Override
  public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn)
  {
    gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));

    RacePacket p = mCmdPacketMap.get(TAG);
    // A valid reply has this command id, is at least 9 bytes long and echoes 0x06, 0x00 in bytes 7
    // and 8; anything else is marked NotSend with status code -1.
    if(raceId != mRaceId || payload.length < 9 || payload[7] != MODULE_ID || payload[8] != MODULE_ID >> 8)
    {
      p.setPacketStatusEnum(PacketStatusEnum.NotSend);
      mIsRespSuccess = false;
      mStatusCode = -1;
      return;
    }

    if(payload[6] != 0)          //status
    {
      gLogger.d(TAG, "status= " + Converter.byte2HexStr(payload[6]));
      // A nonzero status marks Error and skips the notification.
      p.setPacketStatusEnum(PacketStatusEnum.Error);
      mStatusCode = -1;
    }
    else
    {
      p.setPacketStatusEnum(PacketStatusEnum.Success);
      gLorvevelMmiListenerMgr.notifySidetoneLevel(mLevel);
    }//Success
  }//public final void parsePayloadAndCheckCompeted
}//public class MmiStageSetSidetoneLevel
