package com.lorvevel.libfota1562.constant;

/**
 * Action the device offers during a single FOTA.
 */
public enum FotaSingleActionEnum {
    /**
     * The only action this enum offers.
     */
    RestoreNewFileSystem
}
