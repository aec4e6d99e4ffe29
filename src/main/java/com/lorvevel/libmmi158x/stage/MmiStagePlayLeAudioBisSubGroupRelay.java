/*
 * Sends a one-byte index command (id 8706) to the partner device by wrapping it in a relay packet,
 * then turns the relayed response status into stage state and a listener callback. The constructor
 * sets the outer relay id with indication response type and keeps the inner id and response type
 * in the relay fields. genRacePackets builds the wrapped packet and queues it under TAG, and
 * parsePayloadAndCheckCompeted later looks it up by that same TAG.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStagePlayLeAudioBisSubGroupRelay extends MmiStage {
    protected byte mIndex;
    /**
     * Fixed to PARTNER in the constructor and passed with the success callback.
     */
    protected AgentPartnerEnum mRole;

    public MmiStagePlayLeAudioBisSubGroupRelay(LorvevelMmiMgr158x mgr, byte index) {
        super(mgr);
        mRaceId = RACE_RELAY_PASS_TO_DST;
        mRaceRespType = RaceId.TYPE_INDICATION;

        mRelayRaceId = 8706;
        mRelayRaceRespType = RaceId.TYPE_RESP;
        mIsRelay = true;
        this.TAG = "MmiStagePlayLeAudioBisSubGroupRelay";
        this.mRole = AgentPartnerEnum.PARTNER;
        this.mIndex = index;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits of its int argument, so an index
        // of -1 goes out as 0xFF and the payload is always exactly one byte.
        out.write(mIndex);
        byte[] data = out.toByteArray();

        RacePacket packet = new RacePacket(RaceId.TYPE_CMD, mRelayRaceId, data);
        // The packet queued and mapped is the wrapper, not the inner command, so parsing retrieves
        // the wrapped packet by TAG.
        packet = createWrappedRelayPacket(packet);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {

        byte[] resp_len = new byte[2];
        resp_len[0] = payload[3];
        resp_len[1] = payload[2];
        // Payload bytes 3 and 2 are passed in that order, and the result is only logged; a payload
        // shorter than four bytes throws ArrayIndexOutOfBoundsException here.
        short len = Converter.bytesToShort(resp_len[0], resp_len[1]);
        gLogger.d(TAG, "resp length: " + len);

        RacePacket packet = mCmdPacketMap.get(TAG);
        if (statusCode == 0) {
            mIsRespSuccess = true;
            mStatusCode = 0;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyPlayLeAudioBisSubGroup(mRole, statusCode);
        }
        else {
            mIsRespSuccess = false;
            mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
