/*
 * Sends a command (id 8705) carrying an address, its type and an advSid byte to the directly
 * connected device, then converts the response status into stage state. genRacePackets serialises
 * the three values and queues one packet under TAG. parsePayloadAndCheckCompeted fetches that
 * packet by TAG and notifies the listener with the AGENT role, but only on a zero status.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSelectLeAudioBroadcastSource extends MmiStage {
    protected AgentPartnerEnum mRole;
    /**
     * Stored by reference and read only when packets are generated, so a null array throws
     * NullPointerException at that point rather than at construction.
     */
    protected byte[] mAddr;
    protected byte mAddrType;
    protected byte mAdvSid;

    public MmiStageSelectLeAudioBroadcastSource(LorvevelMmiMgr158x manager, byte[] addr, byte addrType, byte advSid) {
        super(manager);
        mRaceId = 8705;
        this.mAddr = addr;
        this.mAddrType = addrType;
        this.mAdvSid = advSid;
        this.TAG = "MmiStageSelectLeAudioBroadcastSource";
        this.mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // address bytes are sent in reverse order
        for (int i = mAddr.length-1; i >= 0; i--) {
            // For addr 11 22 33 44 55 66 the payload begins 66 55 44 33 22 11; with the two
            // trailing bytes, a six-byte address gives an eight-byte payload.
            out.write(mAddr[i]);
        }
        out.write(mAddrType);
        out.write(mAdvSid);
        byte[] data = out.toByteArray();
        RacePacket cmd = new RacePacket(RaceId.TYPE_CMD, mRaceId, data);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {

        byte[] resp_len = new byte[2];
        resp_len[0] = payload[3];
        resp_len[1] = payload[2];
        // Payload offsets 3 then 2 feed a value used only for logging; under four bytes throws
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
