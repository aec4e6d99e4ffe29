package com.lorvevel.sdk.api.control;

/**
 * Queries the SDK makes while it sets up a connection. Each is queued and answered once through
 * its listener's onRead.
 */
public interface CommonControl {
    /** Answers GET_CHIP_SETTING with the chip name (String). */
    void getChipSettings(LorvevelDeviceListener listener);

    /** Answers NVDM_VERSION with a Byte. */
    void getNvdmVersion(LorvevelDeviceListener listener);

    /** Answers DEVICE_TYPE with a DeviceType. */
    void getDeviceType(LorvevelDeviceListener listener);

    /** Answers DEVICE_ROLE with a Byte (0x40 for the agent). */
    void getDeviceRole(LorvevelDeviceListener listener);
}
