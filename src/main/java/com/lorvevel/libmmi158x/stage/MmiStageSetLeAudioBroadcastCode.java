/*
 * Sends an LE Audio broadcast code straight to the agent as command 0x2209, with no relay
 * wrapping, and records the reply. genRacePackets copies the code bytes into one command, queues
 * it and files it under TAG. parsePayloadAndCheckCompeted fetches that packet, logs a length read
 * from the payload and marks success or failure. It notifies listeners only on success.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSetLeAudioBroadcastCode extends MmiStage {
    protected byte[] mCode;
    /**
     * Fixed to AGENT and passed to the listener on success.
     */
    protected AgentPartnerEnum mRole;

    public MmiStageSetLeAudioBroadcastCode(LorvevelMmiMgr158x mmiMgr, byte[] code) {
        super(mmiMgr);

        mRaceId = 0x2209;
        mCode = code;
        TAG = "MmiStageSetLeAudioBroadcastCode";

        mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    final public void genRacePackets() {

        // Copies mCode byte by byte; an empty code yields an empty parameter array, and a null
        // code throws when it is iterated.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (byte code : mCode) {
            bos.write(code);
        }

        byte[] params = bos.toByteArray();

        // No wrapped relay packet.
        RacePacket rp = new RacePacket(RaceId.TYPE_CMD, mRaceId, params);

        // Put packet into queue
        mCmdPacketQueue.offer(rp);

        mCmdPacketMap.put(TAG, rp);
    }

    @Override
    final public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn) {

        // The payload must hold at least four bytes; the bytes at index 3 and 2 form a short that
        // is only logged.
        short respLength = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(TAG, "resp length: " + respLength);

        RacePacket rp = mCmdPacketMap.get(TAG);

        // 0: success, anything else: failure
        if (status == 0x00) {
            mIsRespSuccess = true;
            mStatusCode = 0;
            rp.setPacketStatusEnum(PacketStatusEnum.Success);

            gLorvevelMmiListenerMgr.notifySetLeAudioBroadcastCode(mRole, status);
        } else {
            // Failure clears the success flag and sets status code -1, and no listener is
            // notified.
            mIsRespSuccess = false;
            mStatusCode = -1;
            rp.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
