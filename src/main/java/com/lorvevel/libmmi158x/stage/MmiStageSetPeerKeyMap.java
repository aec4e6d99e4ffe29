/*
 * Writes peer key-map settings with a direct 0x0A01 command rather than through a relay.
 * genRacePackets configures KeyActionUtility and encodes the pending gesture settings as a peer
 * key struct behind two header bytes. It then queues the packet and files it under TAG.
 * parsePayloadAndCheckCompeted ignores other command ids, reports every matching status under the
 * AGENT id and marks the stored packet Success or NotSend.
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

public class MmiStageSetPeerKeyMap extends MmiStage {
    /**
     * Peer key struct from the latest genRacePackets call; its length sets the payload size.
     */
    protected byte[] mNvkeyValue;

    public MmiStageSetPeerKeyMap(LorvevelMmiMgr158x mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageSetPeerKeyMap";

        mRaceId = 0x0A01;

        mRaceRespType = RaceId.TYPE_RESP;
    }

    @Override
    final public void genRacePackets() {
        // mIsRelay is not set anywhere in this class, so the utility receives the base class value
        // together with the agent side.
        KeyActionUtility.setParam(mIsRelay, gIsAgentRight);

        mNvkeyValue = KeyActionUtility.genPeerKeyStruct(KeyActionInfo.getToSetGestureSetting());

        // Two header bytes plus the struct, so a 20-byte struct produces a 22-byte payload with
        // the struct copied in from index 2.
        byte[] data = new byte[2 + mNvkeyValue.length];

        // two-byte header followed by the peer key struct
        data[0] = (byte) 0xEF;
        data[1] = (byte) 0xF2;

        System.arraycopy(mNvkeyValue, 0, data, 2, mNvkeyValue.length);

        // RaceId.TYPE_CMD (0x5A) is used here as in the other stages of this package.
        RacePacket rp = new RacePacket(RaceId.TYPE_CMD, mRaceId, data);

        // Put packet into queue
        mCmdPacketQueue.offer(rp);

        mCmdPacketMap.put(TAG, rp);
    }

    @Override
    final public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetSn) {
        gLogger.d(TAG, "MmiStageSetPeerKeyMap " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));

        // Compared against mRaceId, which is 0x0A01, because this command is not wrapped in a
        // relay.
        if (raceId != mRaceId) {
            return;
        }

        RacePacket rp = mCmdPacketMap.get(TAG);

        // Listeners hear the status under the AGENT id whether or not the write succeeded.
        gLorvevelMmiListenerMgr.notifySetKeyMap(AgentPartnerEnum.AGENT.getId(), status);

        if (status == 0x00) {
            rp.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0; // success
        } else {
            // Failure leaves mIsRespSuccess and mStatusCode as they were; only the packet is
            // marked NotSend.
            rp.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
