package com.lorvevel.sdk.api.utils;

/**
 * State of a firmware update. Codes from 0x100 on are failures, as the update managers report
 * them through getEnum().
 */
public enum FotaStatus {

    STATUS_UNKNOWN(-1),

    STATUS_STARTED(0),

    /** The image is transferred; the device takes it on the reboot that applyNewFirmware asks. */
    STATUS_REBOOT(1),

    STATUS_AUTO_REBOOT(2),

    STATUS_SUCCEED(3),

    STATUS_READY_TO_UPDATE_FILESYSTEM(4),

    EXCEPTION(0x100),

    FOTA_BIN_FILE_NOT_FOUND(0x101),

    USER_CANCELLED(0x102),

    BATTERY_LOW(0x103),

    /** The device refused a command or answered it with an error status. */
    COMMAND_FAILED(0x104),

    /** The device did not answer in time, or the link went down. */
    TIMEOUT(0x105),
    ;

    private int mValue;

    FotaStatus(int value)
    {
        mValue = value;
    }

    /**
     * The status of a code; an unknown code is EXCEPTION.
     */
    public static FotaStatus getEnum(int value) {
        // Codes are unique, so the first match is the only one. Any unlisted code maps to
        // EXCEPTION, never to STATUS_UNKNOWN; only -1 gives STATUS_UNKNOWN.
        for (FotaStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return EXCEPTION;
    }

    public int getValue()
    {
        return mValue;
    }
}
