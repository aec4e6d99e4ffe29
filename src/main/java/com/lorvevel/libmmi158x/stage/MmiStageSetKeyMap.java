/*
 * Writes a key-action struct as an NV key value with a command (id 2561) to the directly connected
 * device. The struct is built from KeyActionInfo.getToSetGestureSetting(). genRacePackets first
 * passes mIsRelay and gIsAgentRight to KeyActionUtility, then generates the value and queues one
 * packet under TAG. parsePayloadAndCheckCompeted handles only responses whose id is 2561,
 * notifying the listener for every status before marking the packet.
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

public class MmiStageSetKeyMap extends MmiStage {
    protected byte[] mNvkeyValue;
    public MmiStageSetKeyMap(LorvevelMmiMgr158x manager) {
        super(manager);
        TAG = "MmiStageSetKeyMap";
        mRaceId = 2561;
        mRaceRespType = RaceId.TYPE_RESP;
    }

    @Override
    public final void genRacePackets() {
        KeyActionUtility.setParam(mIsRelay, gIsAgentRight);
        mNvkeyValue = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());
        // The two leading bytes hold the NV key id and the value follows; a 10-byte value gives a
        // 12-byte payload with the value at offsets 2 to 11.
        byte[] payload = new byte[mNvkeyValue.length + 2];
        payload[0] = (byte) 0xd6;   // NVKEY Id
        payload[1] = (byte) 0xf2;
        System.arraycopy(mNvkeyValue, 0, payload, 2, mNvkeyValue.length);

        RacePacket packet = new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {
        gLogger.d(TAG, "MmiStageSetKeyMap " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // Responses with any other id are only logged and change no state.
        switch (raceId) {
            case 2561: {
                RacePacket packet = mCmdPacketMap.get(TAG);
                // The role is PARTNER when mIsRelay is true and AGENT otherwise, and mIsRelay is
                // not set by this constructor. The callback fires for success and failure alike.
                gLorvevelMmiListenerMgr.notifySetKeyMap(mIsRelay ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), statusCode);
                if (statusCode == 0) {
                    packet.setPacketStatusEnum(PacketStatusEnum.Success);
                    mIsRespSuccess = true;
                    mStatusCode = 0;
                } else {
                    packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
                }
                break;
            }
        }
    }
}
