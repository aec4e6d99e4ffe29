/*
 * Sends one command that switches the LE audio state, using opcode byte 0xB1 for on and 0xB2 for
 * off, and records the reply outcome on the stored packet. Unlike the module-id stages, the reply
 * handler checks only the status at byte 6, not the command id or the length.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;

import java.io.ByteArrayOutputStream;

public class MmiStageSetLeAudioState extends MmiStage
{
  boolean mIsON;


  public MmiStageSetLeAudioState(LorvevelMmiMgr1568 lorvevelMmiMgr, boolean isON)
  {
    super(lorvevelMmiMgr);
    TAG = "MmiStageSetLeAudioState";
    mIsON = isON;
    mRaceId = 0x1101;
    mRaceRespType = RaceId.TYPE_RESP;
  }//public MmiStageSetLeAudioState

  @Override
  public final void genRacePackets()
  {
    byte[] payload = new byte[2];
    if(mIsON)
    {
      payload[0] = (byte) 0xB1;
    }
    else
    {
      payload[0] = (byte) 0xB2;
    }

    payload[1] = 0x00;
    // Copying the two bytes through a ByteArrayOutputStream yields an equal two-byte array, for
    // example 0xB1, 0x00 for on.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    outputStream.write(payload[0]);
    outputStream.write(payload[1]);
    payload = outputStream.toByteArray();

    RacePacket p = new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
    mCmdPacketQueue.offer(p);
    mCmdPacketMap.put(TAG, p);
  }//public final void genRacePackets

  @Override
  public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int packetSn)
  {
    gLogger.d(TAG, "resp status: " + respStatus);
    // Byte 6 is read with no length check, so the reply must hold at least 7 bytes; a value of
    // zero sets mIsRespSuccess and status code 0.
    int status = payload[6];

    RacePacket p = mCmdPacketMap.get(TAG);
    if(status == 0x00)
    {
      mIsRespSuccess = true;
      mStatusCode = 0;
      p.setPacketStatusEnum(PacketStatusEnum.Success);
      gLorvevelMmiListenerMgr.notifyLeAudioState(mIsON ? (byte) 0x01 : (byte) 0x00);
    }
    else
    {
      mIsRespSuccess = false;
      mStatusCode = -1;
      // A nonzero status marks the packet NotSend rather than Error and sends no listener
      // notification.
      p.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
  }//public final void parsePayloadAndCheckCompeted
}//public class MmiStageSetLeAudioState
