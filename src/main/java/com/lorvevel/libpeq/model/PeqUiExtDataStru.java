package com.lorvevel.libpeq.model;

/**
 * PEQ UI extension data as read from its NV key: category, payload id, sample rate, band count and
 * master gain in dB.
 */
public class PeqUiExtDataStru {
    private int mCategoryID;
    private int mPayloadID;
    private int mSampleRate;
    private short mBandCount;
    private double mMasterGain;

    /**
     * The setters store values as given, with no range checks.
     */
    public final void setCategoryID(int categoryID) {
        mCategoryID = categoryID;
    }

    public final void setPayloadID(int payloadID) {
        mPayloadID = payloadID;
    }

    public final void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public final void setBandCount(short bandCount) {
        mBandCount = bandCount;
    }

    public final void setMasterGain(double masterGain) {
        mMasterGain = masterGain;
    }
}
