package com.lorvevel.libfota1562.constant;

/**
 * Action the device offers during a dual FOTA.
 */
public enum FotaDualActionEnum {
    /**
     * The only action this enum offers.
     */
    RestoreNewFileSystem
}
