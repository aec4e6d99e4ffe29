package com.lorvevel.libpeq.model;

/**
 * PEQ data a LorvevelPeqMgr shares with its stages: the group index read from the device, the NV
 * keys and payloads to save, and the last UI extension data loaded. Nothing sets the keys or
 * payloads, so they stay null.
 */
public class MgrPeqData {
    /**
     * A signed byte, so an index above 127 reads negative unless masked with 0xFF.
     */
    public byte mPEQIdx;
    private byte[] mPeqCoefTargetNvKey;
    private byte[] mSaveCoefPayload;
    private byte[] mPeqUiDataNvKey;
    private byte[] mSavePeqUiDataPayload;
    private byte[] mPeqUiExtDataNvKey;
    private byte[] mSavePeqUiExtDataPayload;
    private PeqUiExtDataStru mBackupPeqUiExtData;

    public final byte[] getPeqCoefTargetNvKey() {
        return mPeqCoefTargetNvKey;
    }

    public final byte[] getSaveCoefPaload() {
        return mSaveCoefPayload;
    }

    public final byte[] getPeqUiDataNvKey() {
        return mPeqUiDataNvKey;
    }

    public final byte[] getSavePeqUiDataPayload() {
        return mSavePeqUiDataPayload;
    }

    public final byte[] getPeqUiExtDataNvKey() {
        return mPeqUiExtDataNvKey;
    }

    public final byte[] getSavePeqUiExtDataPayload() {
        return mSavePeqUiExtDataPayload;
    }

    public final void setBackupPeqUiExtData(PeqUiExtDataStru data) {
        // Keeps the reference, so later changes to data show here.
        mBackupPeqUiExtData = data;
    }
}
