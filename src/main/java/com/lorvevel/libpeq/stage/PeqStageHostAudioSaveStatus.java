/*
 * Sends race command 2557 whose payload names the PEQ coefficient target NV key. The response
 * status byte alone decides whether the stage completes or fails. genCmd reads the key from the
 * shared PEQ data, so that key must be set before the command is generated.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libpeq.LorvevelPeqMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PeqStageHostAudioSaveStatus extends PeqStage {
    public PeqStageHostAudioSaveStatus(LorvevelPeqMgr container) {
        super(container);
        TAG = "PeqStageHostAudioSaveStatus";
        mRaceId = 2557;
        mRaceRespType = RaceId.TYPE_RESP;
    }

    @Override
    protected final RacePacket genCmd() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A leading zero byte comes before the key bytes in the payload.
        os.write(0);
        try {
            // OutputStream.write(byte[]) is declared to throw IOException, so the call must be
            // caught. The payload is built from whatever bytes reached the stream.
            os.write(gMgrPeqData.getPeqCoefTargetNvKey());
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] payload = os.toByteArray();
        return new RacePacket(RaceId.TYPE_CMD, mRaceId, payload);
    }

    @Override
    void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int offset) {
        // Only the status byte decides the result; zero means success and anything
        // else marks the stage as failed.
        if (status == 0) {
            mIsCompleted = true;
        } else {
            mIsError = true;
        }
        return;
    }
}
