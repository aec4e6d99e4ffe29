/*
 * Relays the address selection command (id 8705) to the partner device. The payload layout matches
 * the direct variant: the address in reversed byte order, then addrType, then advSid. The
 * constructor sets the outer relay id with indication response type and the inner id with response
 * type. genRacePackets wraps the inner command and queues the wrapper under TAG.
 * parsePayloadAndCheckCompeted retrieves it by TAG and reports a zero status to the listener with
 * the PARTNER role.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSelectLeAudioBroadcastSourceRelay extends MmiStage {
    protected AgentPartnerEnum mRole;
    /**
     * Kept by reference and read only in genRacePackets, so any change the caller makes to the
     * array before then is what gets sent; a null array throws NullPointerException there.
     */
    protected byte[] mAddr;
    protected byte mAddrType;
    protected byte mAdvSid;

    public MmiStageSelectLeAudioBroadcastSourceRelay(LorvevelMmiMgr158x manager, byte[] addr, byte addrType, byte advSid) {
        super(manager);
        mRaceId = RACE_RELAY_PASS_TO_DST;
        mRaceRespType = RaceId.TYPE_INDICATION;
        mRelayRaceId = 8705;
        mRelayRaceRespType = RaceId.TYPE_RESP;
        mIsRelay = true;
        this.TAG = "MmiStageSelectLeAudioBroadcastSourceRelay";
        this.mRole = AgentPartnerEnum.PARTNER;
        this.mAddr = addr;
        this.mAddrType = addrType;
        this.mAdvSid = advSid;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // address bytes are sent in reverse order
        for (int i = mAddr.length-1; i >= 0; i--) {
            // Example: address 11 22 33 44 55 66 is written as 66 55 44 33 22 11, followed by
            // addrType and advSid, for eight bytes in total.
            out.write(mAddr[i]);
        }
        out.write(mAddrType);
        out.write(mAdvSid);
        byte[] data = out.toByteArray();
        RacePacket cmd = new RacePacket(RaceId.TYPE_CMD, mRelayRaceId, data);
        // Only the wrapper is queued and mapped.
        cmd = createWrappedRelayPacket(cmd);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {

        byte[] resp_len = new byte[2];
        resp_len[0] = payload[3];
        resp_len[1] = payload[2];
        // Offsets 3 then 2 feed a value used only for logging; a shorter payload throws
        // ArrayIndexOutOfBoundsException.
        short len = Converter.bytesToShort(resp_len[0], resp_len[1]);
        gLogger.d(TAG, "resp length: " + len);

        RacePacket packet = mCmdPacketMap.get(TAG);
        if (statusCode == 0) {
            mIsRespSuccess = true;
            mStatusCode = 0;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifySelectLeAudioBroadcastSource(mRole, statusCode);
        }
        else {
            mIsRespSuccess = false;
            mStatusCode = -1;
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
