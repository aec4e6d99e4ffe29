/*
 * Writes the PEQ UI data payload to its NV key with race id 2561. The response status byte decides
 * success or failure.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageSaveUiData extends PeqStage {
    public PeqStageSaveUiData(LorvevelPeqMgr container) {
        super(container);

        mRaceId = 2561;

        mRaceRespType = RaceId.TYPE_RESP;
    }

    @Override
    protected final RacePacket genCmd() {
        return genWriteNvKeyPacket(gMgrPeqData.getPeqUiDataNvKey(), gMgrPeqData.getSavePeqUiDataPayload());
    }

    @Override
    final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int offset) {
        // Zero completes the stage. Any other status marks it failed.
        if (status == 0) {
            mIsCompleted = true;
        }else{
            mIsError = true;
        }
    }
}
