/*
 * Sends a command (id 2569) carrying one NV key id to the directly connected device and reports
 * the response status to the listener. genRacePackets queues a single packet stored under TAG.
 * parsePayloadAndCheckCompeted fetches that packet by TAG, notifies the listener for every status
 * and then marks the packet.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNv extends MmiStage {
    protected short mNvkeyId;
    public MmiStageReloadNv(LorvevelMmiMgr158x manager, short nvkeyId) {
        super(manager);
        TAG = "MmiStageReloadNv";
        this.mNvkeyId = nvkeyId;
        mRaceId = 2569;
        mRaceRespType = RaceId.TYPE_RESP;
    }
    @Override
    public final void genRacePackets() {
        // The key id is the whole payload, in whatever byte order Converter.shortToBytes produces.
        byte[] data = Converter.shortToBytes(mNvkeyId);
        RacePacket cmd = new RacePacket(RaceId.TYPE_CMD, mRaceId, data);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {
        gLogger.d(TAG, "MmiStageReloadNv " + (mIsRelay ? "Relay" : "") + " resp status: " + statusCode);
        RacePacket packet = mCmdPacketMap.get(TAG);
        // mIsRelay is not set by this constructor, so the reported role depends on its inherited
        // value: the PARTNER id when true, the AGENT id otherwise. The callback fires before the
        // status is checked, for success and failure alike.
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
