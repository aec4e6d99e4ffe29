package com.lorvevel.sdk.api.utils;

/**
 * Role of a device in a link or a TWS pair.
 */
public enum DeviceRole {

    /**
     * Declaration order fixes ordinal(), and UNKNOWN is 0.
     */
    UNKNOWN,

    MASTER,

    SLAVE,

    TWS_MASTER,

    TWS_SLAVE,
}
