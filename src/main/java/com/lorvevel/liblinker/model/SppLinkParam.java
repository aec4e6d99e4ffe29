package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.UuidTable;

import java.util.UUID;

/**
 * An RFCOMM link to the service UUID of the device, the Serial Port Profile by default.
 */
public class SppLinkParam extends LinkParam {
    private UUID mSppUUID;

    /**
     * Links to the default service UUID taken from UuidTable.
     */
    public SppLinkParam(String linkAddress) {
        this(linkAddress, UuidTable.SPP_UUID);
    }

    /**
     * Links to a service UUID other than the default, stored as given.
     */
    public SppLinkParam(String linkAddress, UUID sppUUID) {
        super(linkAddress, LinkType.SPP);
        mSppUUID = sppUUID;
    }

    public final UUID getSppUUID() {
        return mSppUUID;
    }
}
