package com.lorvevel.sdk.api.ota;

/**
 * File-system (ROFS) versions of the device and of its partner, or null.
 */
public class RofsInfo {
    /**
     * Either version may be null; the partner's is null when there is no partner.
     */
    private String mVersion;
    private String mPartnerVersion;

    public RofsInfo(String version, String partnerVersion) {
        mVersion = version;
        mPartnerVersion = partnerVersion;
    }

    public final String getVersion() {
        return mVersion;
    }

    public final String getPartnerVersion() {
        return mPartnerVersion;
    }
}
