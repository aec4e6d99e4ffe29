/*
 * Sends one command that sets the game microphone volume and turns the reply into a packet status.
 * genRacePackets must run before a reply arrives, because parsePayloadAndCheckCompeted looks up
 * the sent packet in mCmdPacketMap under TAG.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetGameMicVolume extends MmiStage
{
  final short MODULE_ID = 0x0C;
  byte mVolume;


  public MmiStageSetGameMicVolume(LorvevelMmiMgr1568 lorvevelMmiMgr, int volume)
  {
    super(lorvevelMmiMgr);
    TAG = "MmiStageSetGameMicVolume";
    // Only the low 8 bits of the int are kept, so 300 becomes 44 (0x2C) and -1 becomes 0xFF.
    mVolume = (byte) (0xFF & volume);
    mRaceId = 0x2C82;
    mRaceRespType = RaceId.TYPE_RESP;
  }//public MmiStageSetGameMicVolume

  @Override
  public void genRacePackets()
  {
    // The payload is the module id low byte then high byte (0x0C, 0x00), followed by the volume
    // byte.
    byte[] payload = new byte[]{
            MODULE_ID,
            (byte) (MODULE_ID >> 8),
            mVolume
    };

    RacePacket racePacket = new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
    mCmdPacketQueue.offer(racePacket);
    mCmdPacketMap.put(TAG, racePacket);
  }

  @Override
  public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn)
  {
    gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));

    RacePacket p = mCmdPacketMap.get(TAG);
    // A reply is rejected if it is for another command id, is shorter than 9 bytes, or does not
    // echo the module id in bytes 7 and 8; the packet is then marked NotSend with status code -1.
    if(raceId != mRaceId || payload.length < 9 || payload[7] != MODULE_ID || payload[8] != MODULE_ID >> 8)
    {
      p.setPacketStatusEnum(PacketStatusEnum.NotSend);
      mIsRespSuccess = false;
      mStatusCode = -1;
      return;
    }

    // Byte 6 carries the device result, and any nonzero value marks Error without notifying
    // listeners.
    if(payload[6] != 0)
    {
      gLogger.d(TAG, "status= " + Converter.byte2HexStr(payload[6]));
      p.setPacketStatusEnum(PacketStatusEnum.Error);
      mStatusCode = -1;
    }
    else
    {
      p.setPacketStatusEnum(PacketStatusEnum.Success);
      // Listeners receive the volume that was requested, not a value read back from the reply.
      gLorvevelMmiListenerMgr.notifyGameMicVolume(mVolume);
    }
  }//public void parsePayloadAndCheckCompeted
}//public class MmiStageSetGameMicVolume
