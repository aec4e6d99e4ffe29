/*
 * Sends a one-byte mode command (id 8704) to the directly connected device and converts the
 * response status into stage state. genRacePackets writes the mode into a single-byte payload and
 * queues one packet under TAG. parsePayloadAndCheckCompeted retrieves that packet by TAG. A zero
 * status marks it Success and notifies the listener with the AGENT role, while any other status
 * marks it NotSend.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageScanBroadcastSourceBis extends MmiStage {
    protected AgentPartnerEnum mRole;
    /**
     * Passed through unchanged as the only payload byte.
     */
    protected byte mMode;

    public MmiStageScanBroadcastSourceBis(LorvevelMmiMgr158x manager, byte mode) {
        super(manager);
        mRaceId = 8704;
        this.mMode = mode;
        this.TAG = "MmiStageScanBroadcastSourceBis";
        this.mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write keeps only the low 8 bits, so a mode of -128 is sent as 0x80.
        out.write(mMode);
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
        // Reads payload offsets 3 then 2 for a value that is only logged; fewer than four bytes
        // throw ArrayIndexOutOfBoundsException.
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
