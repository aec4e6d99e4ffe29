/*
 * Stops LE Audio BIS on the partner by wrapping the parameterless 0x2203 command inside a relay
 * pass-through command. genRacePackets wraps the command, queues the outer packet and stores it
 * under TAG. parsePayloadAndCheckCompeted looks that packet up again, so it depends on generation
 * having run first. It then sets success or failure and notifies listeners with the PARTNER role
 * only when the status is zero.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageStopLeAudioBisRelay extends MmiStage {
    protected AgentPartnerEnum mRole;

    public MmiStageStopLeAudioBisRelay(LorvevelMmiMgr158x mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageStopLeAudioBisRelay";
        mRaceId = RACE_RELAY_PASS_TO_DST;                       // 1) outer relay command
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = 0x2203;                  // 2) inner command carried as its payload
        mRelayRaceRespType = RaceId.TYPE_RESP;
        mIsRelay = true;

        // Passed to the listener on success.
        mRole = AgentPartnerEnum.PARTNER;
    }

    @Override
    final public void genRacePackets() {

        RacePacket rp = new RacePacket(RaceId.TYPE_CMD, mRelayRaceId, null);
        // The wrapper is what gets queued and tracked, so later status updates apply to it rather
        // than to the inner packet.
        RacePacket relayRp = this.createWrappedRelayPacket(rp);

        // Put packet into queue
        mCmdPacketQueue.offer(relayRp);

        mCmdPacketMap.put(TAG, relayRp);

    }

    @Override
    final public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn) {

        // Requires at least four payload bytes; the short is used for the log line only.
        short respLength = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(TAG, "resp length: " + respLength);

        RacePacket rp = mCmdPacketMap.get(TAG);

        if (status == 0x00) {
            mIsRespSuccess = true;
            mStatusCode = 0;
            rp.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyStopLeAudioBis(mRole, status);
        } else {
            // A nonzero status sets status code -1 and marks the packet NotSend, and listeners are
            // not told.
            mIsRespSuccess = false;
            mStatusCode = -1;
            rp.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
