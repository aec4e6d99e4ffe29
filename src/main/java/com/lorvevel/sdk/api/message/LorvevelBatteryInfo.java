package com.lorvevel.sdk.api.message;

/**
 * Battery level of the connected device in percent, 0..100.
 */
public class LorvevelBatteryInfo {
    private int mMasterLevel;

    /**
     * Stored as given; nothing clamps it to 0..100.
     */
    public LorvevelBatteryInfo(int masterLevel) {
        mMasterLevel = masterLevel;
    }

    public final int getMasterLevel() {
        return mMasterLevel;
    }
}
