/*
 * Sends an LE Audio broadcast code to the partner by wrapping command 0x2209 inside a relay
 * pass-through command. genRacePackets builds the inner command from the code bytes, wraps it,
 * queues the wrapper and stores it under TAG. parsePayloadAndCheckCompeted retrieves that wrapper
 * and sets its status, so genRacePackets has to run first. Listeners hear about the result, tagged
 * PARTNER, only when the status is zero.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSetLeAudioBroadcastCodeRelay extends MmiStage {
    protected byte[] mCode;
    protected AgentPartnerEnum mRole;

    public MmiStageSetLeAudioBroadcastCodeRelay(LorvevelMmiMgr158x mmiMgr, byte[] code) {
        super(mmiMgr);
        TAG = "MmiStageSetLeAudioBroadcastCodeRelay";

        // The outer relay command expects an indication, while the inner 0x2209 command expects a
        // normal response.
        mRaceId = RACE_RELAY_PASS_TO_DST;

        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = 0x2209;
        mRelayRaceRespType = RaceId.TYPE_RESP;
        mIsRelay = true;

        mRole = AgentPartnerEnum.PARTNER;

        mCode = code;

    }

    @Override
    final public void genRacePackets() {

        // Each byte of mCode is written in order; an empty code gives empty params.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (byte code : mCode) {
            bos.write(code);
        }

        byte[] params = bos.toByteArray();

        RacePacket rp = new RacePacket(RaceId.TYPE_CMD, mRelayRaceId, params);
        // The wrapper, not the inner packet, is queued and tracked, so the status set later
        // applies to the packet that was actually sent.
        RacePacket relayRp = createWrappedRelayPacket(rp);

        // Put packet into queue
        mCmdPacketQueue.offer(relayRp);

        mCmdPacketMap.put(TAG, relayRp);
    }

    @Override
    final public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn) {

        // Reading indices 2 and 3 requires at least four payload bytes; the resulting short is
        // only logged.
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
            mIsRespSuccess = false;
            mStatusCode = -1;
            rp.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
