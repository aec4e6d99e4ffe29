/*
 * Sends the parameterless command 0x2203 straight to the agent to stop an LE Audio BIS, and
 * records the reply. genRacePackets queues the packet and stores it under TAG.
 * parsePayloadAndCheckCompeted reads that stored packet back, so it must run after generation. It
 * notifies listeners with the AGENT role only on success.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageStopLeAudioBis extends MmiStage {
    protected AgentPartnerEnum mRole;

    public MmiStageStopLeAudioBis(LorvevelMmiMgr158x mmiMgr) {
        super(mmiMgr);
        mRaceId = 0x2203;
        TAG = "MmiStageStopLeAudioBis";

        mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    final public void genRacePackets() {

        // No wrapped relay packet.
        RacePacket rp = new RacePacket(RaceId.TYPE_CMD, mRaceId, null);
        // Put packet into queue
        mCmdPacketQueue.offer(rp);

        mCmdPacketMap.put(TAG, rp);

    }

    @Override
    final public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn) {

        // Needs at least four payload bytes; the resulting short is only logged.
        short respLength = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(TAG, "resp length: " + respLength);

        RacePacket rp = mCmdPacketMap.get(TAG);

        // 0: success, anything else: failure
        if (status == 0x00) {
            mIsRespSuccess = true;
            mStatusCode = 0;
            rp.setPacketStatusEnum(PacketStatusEnum.Success);

            gLorvevelMmiListenerMgr.notifyStopLeAudioBis(mRole, status);
        } else {
            // Any nonzero status yields status code -1, marks the packet NotSend and makes no
            // listener call.
            mIsRespSuccess = false;
            mStatusCode = -1;
            rp.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
