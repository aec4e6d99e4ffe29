/*
 * Reads the PEQ UI extension record from the NV key named by the query id and decodes a 26-byte
 * response into a PeqUiExtDataStru. The decoded record is passed to the listener when callbacks
 * are enabled, and it is always stored as the backup copy in the shared PEQ data. Short responses
 * are counted. After repeated short replies the stage completes with a null result instead of
 * waiting forever.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class PeqStageLoadUiExtData extends PeqStage {
    /**
     * The NV key to read, passed straight to genReadNvKeyPacket.
     */
    private byte[] mQueryId;
    /**
     * Counts responses shorter than 26 bytes. Longer responses do not add to it.
     */
    int mRetryCount = 0;
    /**
     * When false, the stage stores the data but does not call OnLoadPeqUiExtData on either path.
     */
    private boolean mIsNeedCallback = true;

    public PeqStageLoadUiExtData(LorvevelPeqMgr container, byte[] queryId) {
        super(container);
        TAG = "PeqStageLoadUiExtData";
        mQueryId = queryId;

        mRaceId = 2560;
        mRaceRespType = RaceId.TYPE_RESP;
    }

    /**
     * Same as the first constructor, but lets the caller turn off the listener callback.
     */
    public PeqStageLoadUiExtData(LorvevelPeqMgr container, byte[] queryId, boolean isNeedCallback) {
        super(container);
        TAG = "PeqStageLoadUiExtData";
        mQueryId = queryId;
        mIsNeedCallback = isNeedCallback;
        mRaceId = 2560;
        mRaceRespType = RaceId.TYPE_RESP;
    }

    @Override
    protected final RacePacket genCmd() {
        return genReadNvKeyPacket(mQueryId);
    }

    @Override
    protected final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int offset) {
        try {
            gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(packet));
            // A longer packet is ignored: the stage is not completed and the count does not
            // change.
            if (packet.length > 26) {
                gLogger.d(TAG, "packet length > 26");
                return;
            } else if (packet.length < 26) {
                gLogger.d(TAG, "packet length < 26");
                mRetryCount++;
                gLogger.d(TAG, "mRetryCount = " + mRetryCount);

                // The count is incremented before this test, so the first three short replies keep
                // the stage open and the fourth ends it. For example, count 4 is greater than 3,
                // so a null result is reported.
                if (mRetryCount > 3) {
                    gLogger.d(TAG, "mRetryCount > 3, skip");
                    if (mIsNeedCallback) {
                        gLorvevelPeqListenerMgr.OnLoadPeqUiExtData(null);
                    }
                    mIsCompleted = true;
                    return;
                }

            } else { //data length = 26
                PeqUiExtDataStru data = new PeqUiExtDataStru();
                byte[] raw_category_id = Arrays.copyOfRange(packet, 8, 12);
                byte[] raw_Payload_id = Arrays.copyOfRange(packet, 12, 16);
                byte[] raw_sample_rate = Arrays.copyOfRange(packet, 16, 20);
                byte[] raw_band_count = Arrays.copyOfRange(packet, 20, 22);
                // Fields are read at fixed offsets: category 8–11, payload id 12–15, sample rate
                // 16–19, band count 20–21 and master gain 22–25.
                byte[] raw_master_gain = Arrays.copyOfRange(packet, 22, 26);

                data.setCategoryID(Converter.bytesToInt32(raw_category_id));
                data.setPayloadID(Converter.bytesToInt32(raw_Payload_id));
                data.setSampleRate(Converter.bytesToInt32(raw_sample_rate));
                // The byte at 21 is passed first, the same argument order used for the module id
                // in the group index stage.
                data.setBandCount(Converter.bytesToShort(raw_band_count[1], raw_band_count[0]));
                // The gain is sent as hundredths, so a raw value of 350 becomes 3.5.
                data.setMasterGain(Converter.bytesToInt32(raw_master_gain) / 100.0);

                if (mIsNeedCallback) {
                    gLorvevelPeqListenerMgr.OnLoadPeqUiExtData(data);
                }
                gMgrPeqData.setBackupPeqUiExtData(data);
                mIsCompleted = true;
            }
        } catch (Exception e) {
            // Any decode exception is only logged. The stage is left incomplete.
            gLogger.e(e);
        }
    }
}
