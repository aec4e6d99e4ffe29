/*
 * Sends the parameterless command (id 8708) to the partner device inside a relay packet. The
 * constructor stores the outer relay id with indication type, plus the inner id with response
 * type. genRacePackets wraps the inner command and queues the wrapper under TAG.
 * parsePayloadAndCheckCompeted fetches it by TAG, logs the response length and notifies the
 * listener with the PARTNER role, but only on a zero status.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageResetLeAudioBisRelay extends MmiStage {
    protected AgentPartnerEnum mRole;

    public MmiStageResetLeAudioBisRelay(LorvevelMmiMgr158x manager) {
        super(manager);
        mRaceId = RACE_RELAY_PASS_TO_DST;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = 8708;
        mRelayRaceRespType = RaceId.TYPE_RESP;
        mIsRelay = true;
        this.TAG = "MmiStageResetLeAudioBisRelay";
        this.mRole = AgentPartnerEnum.PARTNER;
    }

    @Override
    public final void genRacePackets() {

        RacePacket cmd = new RacePacket(RaceId.TYPE_CMD, mRelayRaceId, null);
        // Only the wrapped packet is queued and mapped; the inner command is not kept.
        cmd = createWrappedRelayPacket(cmd);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {


        byte[] resp_len = new byte[2];
        resp_len[0] = payload[3];
        resp_len[1] = payload[2];
        // The two bytes come from payload offsets 3 then 2; a payload of under four bytes throws
        // ArrayIndexOutOfBoundsException before any state is touched.
        short len = Converter.bytesToShort(resp_len[0], resp_len[1]);
        gLogger.d(TAG, "resp length: " + len);

        RacePacket packet = mCmdPacketMap.get(TAG);
        if (statusCode == 0) {
            mIsRespSuccess = true;
            mStatusCode = 0;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyResetLeAudioBis(mRole, statusCode);
        }
        else {
            mIsRespSuccess = false;
            mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
