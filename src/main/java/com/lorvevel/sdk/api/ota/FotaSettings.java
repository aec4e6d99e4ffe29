package com.lorvevel.sdk.api.ota;

/**
 * Options for one firmware update run. Type, target and both file paths are fixed at construction;
 * mode, battery threshold and read length can be changed afterwards.
 */
public class FotaSettings {
    public enum FotaTypeEnum {
        Typical, SpecialUpgrade
    }

    /**
     * FOTA target to use
     */
    public enum FotaTargetEnum {
        Single, Dual
    }

    public enum FotaModeEnum {
        Background, Active, Adaptive
    }

    /**
     * Defaults to 512 until setPartialReadFlashLengthKB is called.
     */
    private int PartialReadFlashLengthKB = 512;

    /**
     * The battery level threshold for FOTA.
     */
    private int BatteryLevelThrd = 50;

    /**
     * FOTA type to use
     */
    private FotaTypeEnum FotaType;

    /**
     * FOTA target to use
     */
    private FotaTargetEnum FotaTarget;

    /**
     * The path name of the right firmware binary file.
     */
    private String RightBinFilePath;

    /**
     * The path name of the left firmware binary file.
     */
    private String LeftBinFilePath;

    /**
     * Either path may be null here; nothing in this class checks them against the chosen target.
     */
    public FotaSettings(FotaTypeEnum type, FotaTargetEnum target, String leftBinPath, String rightBinPath) {
        this.FotaType = type;
        this.FotaTarget = target;
        this.LeftBinFilePath = leftBinPath;
        this.RightBinFilePath = rightBinPath;
    }

    public final FotaTypeEnum getFotaType() {
        return FotaType;
    }

    public final FotaTargetEnum getFotaTarget() {
        return FotaTarget;
    }

    public final String getRightBinFilePath() {
        return RightBinFilePath;
    }

    public final String getLeftBinFilePath() {
        return LeftBinFilePath;
    }

    public final int getBatteryLevelThrd() {
        return BatteryLevelThrd;
    }

    public final void setBatteryLevelThrd(int batteryLevelThrd) {
        BatteryLevelThrd = batteryLevelThrd;
    }

    /**
     * Adaptive counts as background as well as Background.
     */
    public final boolean isBackgroundFOTA() {
        switch (FotaMode) {
            case Background:
            case Adaptive:
                return true;
            default:
                return false;
        }
    }

    /**
     * Can only choose Background or Active. Adaptive can only be set through setFotaMode.
     */
    public final void setBackgroundFOTA(boolean backgroundFOTA) {
        if (backgroundFOTA) {
            FotaMode = FotaModeEnum.Background;
        } else {
            FotaMode = FotaModeEnum.Active;
        }
    }

    /**
     * Shared by isBackgroundFOTA and the two setters, so the last setter called wins; Active until
     * a setter runs.
     */
    private FotaModeEnum FotaMode = FotaModeEnum.Active;

    public final FotaModeEnum getFotaMode() {
        return FotaMode;
    }

    public final void setFotaMode(FotaModeEnum value) {
        FotaMode = value;
    }

    //FOTA option
    public final int getPartialReadFlashLengthKB() {
        return PartialReadFlashLengthKB;
    }

    public final void setPartialReadFlashLengthKB(int value) {
        PartialReadFlashLengthKB = value;
    }
}
