/*
 * Sends the NV key reload command (id 2569) to the partner device by wrapping it in a relay
 * packet. The constructor records the outer relay id with indication response type, and the inner
 * id with response type. genRacePackets queues the wrapped packet under TAG.
 * parsePayloadAndCheckCompeted retrieves it by that TAG, notifies the listener and then marks its
 * status.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNvRelay extends MmiStage {
    protected short mNvkeyId;
    public MmiStageReloadNvRelay(LorvevelMmiMgr158x manager, short nvkeyId) {
        super(manager);

        this.TAG = "MmiStageReloadNvRelay";
        this.mNvkeyId = nvkeyId;
        mRaceId = RACE_RELAY_PASS_TO_DST;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = 2569;
        mRelayRaceRespType = RaceId.TYPE_RESP;
        mIsRelay = true;
    }

    @Override
    public final void genRacePackets() {

        byte[] data = Converter.shortToBytes(mNvkeyId);
        RacePacket cmd = new RacePacket(RaceId.TYPE_CMD, mRelayRaceId, data);
        // The wrapper replaces the inner command, so the queue and map hold only the relay packet.
        cmd = createWrappedRelayPacket(cmd);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {

        gLogger.d(TAG, "MmiStageReloadNv " + (mIsRelay ? "Relay" : "") + " resp status: " + statusCode);
        RacePacket packet = mCmdPacketMap.get(TAG);
        // mIsRelay is set true in the constructor, so this reports the PARTNER id for both success
        // and failure.
        gLorvevelMmiListenerMgr.notifyReloadNv(mIsRelay ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), statusCode);
        if (statusCode == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);

        }
    }
}
