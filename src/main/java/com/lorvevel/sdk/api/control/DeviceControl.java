package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelCmdSettings;

/**
 * Requests to the connected device. Each is queued and answered once through its listener: gets
 * in onRead, setDeviceName in onChanged.
 */
public interface DeviceControl {
    /** Answers BATTERY_STATUS with a LorvevelBatteryInfo. */
    void getBatteryInfo(LorvevelDeviceListener listener);

    /** Answers DEVICE_INFO with a LinkedList holding one LorvevelDevice. */
    void getDeviceInfo(LorvevelDeviceListener listener);

    /** Answers DEVICE_NAME with the new name. */
    void setDeviceName(String name, LorvevelDeviceListener listener);

    /**
     * Sends the command frame as given and answers SEND_CUSTOM_CMD with the whole reply frame
     * (05 respType length id body) whose id is the command's.
     */
    void sendCustomCommand(LorvevelCmdSettings cmdSettings, LorvevelDeviceListener listener);

    /** Answers LORVEVEL_FEATURE_CAPABILITIES with the capability bytes; the listener may be null. */
    void getAudioFeatureCapability(LorvevelDeviceListener listener);

    /** Answers TWS_STATUS with a Boolean: whether the partner is connected. */
    void getTwsConnectStatus(LorvevelDeviceListener listener);
}
