/*
 * Relays the one-byte mode command (id 8704) to the partner device. The constructor sets the outer
 * relay id with indication response type and keeps the inner id and response type in the relay
 * fields. genRacePackets builds the inner command from the mode, wraps it and queues the wrapper
 * under TAG. parsePayloadAndCheckCompeted fetches it by TAG and turns a zero status into Success
 * plus a listener callback with the PARTNER role.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageScanBroadcastSourceBisRelay extends MmiStage {
    protected AgentPartnerEnum mRole;
    protected byte mMode;

    public MmiStageScanBroadcastSourceBisRelay(LorvevelMmiMgr158x manager, byte mode) {
        super(manager);
        mRaceId = RACE_RELAY_PASS_TO_DST;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = 8704;
        // This is the response type expected for the inner command, separate from the indication
        // expected for the outer relay packet.
        mRelayRaceRespType = RaceId.TYPE_RESP;
        mIsRelay = true;
        this.TAG = "MmiStageScanBroadcastSourceBisRelay";
        this.mRole = AgentPartnerEnum.PARTNER;
        this.mMode = mode;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One byte only, the low 8 bits of the mode; for example, -1 goes out as 0xFF.
        out.write(mMode);
        byte[] data = out.toByteArray();

        RacePacket cmd = new RacePacket(RaceId.TYPE_CMD, mRelayRaceId, data);
        // The wrapper replaces cmd, so the map and queue reference the relay packet.
        cmd = createWrappedRelayPacket(cmd);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {

        byte[] resp_len = new byte[2];
        resp_len[0] = payload[3];
        resp_len[1] = payload[2];
        short len = Converter.bytesToShort(resp_len[0], resp_len[1]);
        gLogger.d(TAG, "resp length: " + len);

        RacePacket packet = mCmdPacketMap.get(TAG);
        if (statusCode == 0) {
            mIsRespSuccess = true;
            mStatusCode = 0;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyScanBroadcastSourceBIS(mRole, statusCode);
        }
        else {
            mIsRespSuccess = false;
            mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
