/*
 * Writes the saved PEQ coefficients to the coefficient target NV key with race id 2561. The status
 * byte of the response marks the stage as complete or failed.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageSaveCoef extends PeqStage {
    public PeqStageSaveCoef(LorvevelPeqMgr container) {
        super(container);
        mRaceId = 2561;

        mRaceRespType = RaceId.TYPE_RESP;
    }

    @Override
    protected final RacePacket genCmd() {
        // This first packet is built only to log its raw bytes. A second packet with the same
        // arguments is built and returned.
        RacePacket tempcmd = genWriteNvKeyPacket(gMgrPeqData.getPeqCoefTargetNvKey(), gMgrPeqData.getSaveCoefPaload());
        gLogger.d(TAG, "coef: " + Converter.byte2HexStr(tempcmd.getRaw()));
        return genWriteNvKeyPacket(gMgrPeqData.getPeqCoefTargetNvKey(), gMgrPeqData.getSaveCoefPaload());
    }

    @Override
    final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int offset) {
        // Zero status means the write succeeded. Any other value sets mIsError.
        if (status == 0) {
            mIsCompleted = true;
        } else {
            mIsError = true;
        }
    }
}
