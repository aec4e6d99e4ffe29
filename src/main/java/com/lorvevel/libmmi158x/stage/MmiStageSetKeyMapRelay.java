/*
 * Builds a relayed key-map write and records its outcome. genRacePackets encodes the pending
 * gesture settings into a key struct and puts two header bytes in front of it. It then wraps that
 * inner command inside a relay pass-through command, queues the wrapper and files it under TAG.
 * parsePayloadAndCheckCompeted later reads that same entry back, reports the status for the
 * partner side and marks the packet Success or NotSend. genRacePackets must therefore run before
 * any response is parsed.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageSetKeyMapRelay extends MmiStage {
    /**
     * Key struct from the latest genRacePackets call; its length sets the size of the payload.
     */
    protected byte[] mNvkeyValue;


    public MmiStageSetKeyMapRelay(LorvevelMmiMgr158x mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageSetKeyMapRelay";

        // The outer relay pass-through command is answered by an indication, while the inner
        // 0x0A01 command expects a normal response; mIsRelay being true selects the PARTNER id
        // when results are reported.
        mRaceId = RACE_RELAY_PASS_TO_DST;

        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = 0x0A01;
        mRelayRaceRespType = RaceId.TYPE_RESP;
        mIsRelay = true;
    }

    @Override
    final public void genRacePackets() {

        // Hands the relay flag and the agent side to KeyActionUtility before the struct is
        // generated from the pending gesture settings.
        KeyActionUtility.setParam(mIsRelay, gIsAgentRight);
        mNvkeyValue = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());

        // The payload is the struct plus two header bytes, so a 10-byte struct gives a 12-byte
        // array with the struct starting at index 2.
        byte[] data = new byte[2 + mNvkeyValue.length];

        // two-byte header followed by the key struct
        data[0] = (byte) 0xD6;
        data[1] = (byte) 0xF2;

        System.arraycopy(mNvkeyValue, 0, data, 2, mNvkeyValue.length);

        RacePacket rp = new RacePacket(RaceId.TYPE_CMD, mRelayRaceId, data);

        RacePacket relayRp = createWrappedRelayPacket(rp);

        // Put packet into queue
        mCmdPacketQueue.offer(relayRp);

        mCmdPacketMap.put(TAG, relayRp);

    }

    @Override
    final public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn) {
        gLogger.d(TAG, "MmiStageSetKeyMap " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));

        // Responses for any other inner command id are ignored and leave the stage's result
        // untouched.
        if (raceId != 0x0A01) {
            return;
        }

        RacePacket rp = mCmdPacketMap.get(TAG);

        // Listeners hear every matching status, success or not; because mIsRelay is true, this
        // reports the PARTNER id.
        gLorvevelMmiListenerMgr.notifySetKeyMap((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);

        if (status == 0x00) {
            rp.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0; // success
        } else {
            // On failure only the packet status changes; mIsRespSuccess and mStatusCode keep their
            // earlier values.
            rp.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
