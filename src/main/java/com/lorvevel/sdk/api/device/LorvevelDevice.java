/*
 * Holds one device's connection inputs and its self-reported identity as plain fields, with no
 * checks and no synchronization. The application sets the address, preferred protocol and strategy
 * through final setters. setDeviceInfo fills the seven identity fields in one call, and their
 * getters read them back.
 */
package com.lorvevel.sdk.api.device;

import com.lorvevel.sdk.api.utils.ConnectionProtocol;

/**
 * A device: what the application sets to connect to it (address, protocol, strategy) and what the
 * device reports about itself (ids, MAC, name, firmware version).
 */
public class LorvevelDevice {
    private ApiStrategy mApiStrategy;
    private String mTargetAddr;
    /**
     * Defaults to PROTOCOL_SPP, and getPreferredProtocol returns that until setPreferredProtocol
     * replaces it; a null passed in is stored as is.
     */
    private ConnectionProtocol mPreferredProtocol = ConnectionProtocol.PROTOCOL_SPP;
    /**
     * This field and the six after it stay null until setDeviceInfo runs, so each identity getter
     * can return null before then.
     */
    private String mDeviceVid;
    private String mDevicePid;
    private String mDeviceMid;
    private String mDeviceUid;
    private String mDeviceMAC;
    private String mDeviceName;
    private String mFirmwareVer;

    public LorvevelDevice() {
    }

    public final void setApiStrategy(ApiStrategy apiStrategy) {
        mApiStrategy = apiStrategy;
    }

    public final void setTargetAddr(String targetAddr) {
        mTargetAddr = targetAddr;
    }

    public final String getTargetAddr() {
        return mTargetAddr;
    }

    public final void setPreferredProtocol(ConnectionProtocol protocol) {
        mPreferredProtocol = protocol;
    }

    public final ConnectionProtocol getPreferredProtocol() {
        return mPreferredProtocol;
    }

    /**
     * The ids, MAC, name and firmware version as the device reports them.
     */
    public final void setDeviceInfo(String vid, String pid, String mid, String uid, String mac, String name, String firmwareVer) {
        // Overwrites every identity field at once, with no way to update just one. Pass the
        // current values for any that should stay, since a null here clears that field.
        mDeviceVid = vid;
        mDevicePid = pid;
        mDeviceMid = mid;
        mDeviceUid = uid;
        mDeviceMAC = mac;
        mDeviceName = name;
        mFirmwareVer = firmwareVer;
    }

    public final String getDeviceVid() {
        return mDeviceVid;
    }

    public final String getDevicePid() {
        return mDevicePid;
    }

    public final String getDeviceMid() {
        return mDeviceMid;
    }

    public final String getDeviceUid() {
        return mDeviceUid;
    }

    public final String getDeviceMAC() {
        return mDeviceMAC;
    }

    public final String getDeviceName() {
        return mDeviceName;
    }

    public final String getFirmwareVer() {
        return mFirmwareVer;
    }
}
