/*
 * Sends a parameterless command (id 8708) to the directly connected device and maps its status to
 * stage state. genRacePackets queues one packet under TAG. parsePayloadAndCheckCompeted looks that
 * packet up by TAG, and only a zero status produces a listener callback with the AGENT role.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageResetLeAudioBis extends MmiStage {
    protected AgentPartnerEnum mRole;

    public MmiStageResetLeAudioBis(LorvevelMmiMgr158x manager) {
        super(manager);
        // mRaceRespType is not set here, so the expected response type is whatever the base class
        // holds.
        mRaceId = 8708;
        this.TAG = "MmiStageResetLeAudioBis";
        this.mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    public final void genRacePackets() {

        // No payload is built, and null is passed as the data.
        RacePacket cmd = new RacePacket(RaceId.TYPE_CMD, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int packetSn) {

        byte[] resp_len = new byte[2];
        resp_len[0] = payload[3];
        resp_len[1] = payload[2];
        // Payload bytes 3 and 2 go to the converter in that order, and the result is only logged;
        // fewer than four payload bytes throw ArrayIndexOutOfBoundsException.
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
