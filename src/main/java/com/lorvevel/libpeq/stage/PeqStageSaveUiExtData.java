/*
 * Writes the PEQ UI extension data payload to its own NV key with race id 2561. It differs from
 * the other save stages only in the key and payload taken from the shared data.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiExtData extends PeqStage {
    public PeqStageSaveUiExtData(LorvevelPeqMgr container) {
        super(container);
        TAG = "PeqStageSaveUiExtData";
        mRaceId = 2561;
        mRaceRespType = RaceId.TYPE_RESP;
    }

    @Override
    protected final RacePacket genCmd() {
        return genWriteNvKeyPacket(gMgrPeqData.getPeqUiExtDataNvKey(), gMgrPeqData.getSavePeqUiExtDataPayload());
    }

    @Override
    final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int offset) {
        // Zero status completes the stage. Anything else sets mIsError.
        if (status == 0) {
            mIsCompleted = true;
        } else {
            mIsError = true;
        }
    }
}
