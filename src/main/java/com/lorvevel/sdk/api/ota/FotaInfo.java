package com.lorvevel.sdk.api.ota;

/**
 * Firmware versions of the device (the second one is the partner's in a pair, or null), and for
 * chips that report it the flash size and whether the file system is to be updated next.
 */
public class FotaInfo {
    public enum FlashSizeEnum {
        FLASH_2M,
        FLASH_4M,
    }

    private String mFwVersion;
    private String mPartnerFwVersion;
    private FlashSizeEnum mFlashSize;
    /**
     * The partner version and this flag have no getter. They are set only by the constructor.
     */
    private boolean mIsReadyToUpdateFileSystem;

    /**
     * For chips that report no flash size, the flash size is null and the file-system flag is
     * false.
     */
    public FotaInfo(String fwVersion, String partnerFwVersion) {
        this(fwVersion, partnerFwVersion, null, false);
    }

    public FotaInfo(String fwVersion, String partnerFwVersion, FlashSizeEnum flashSize, boolean isReadyToUpdateFileSystem) {
        mFwVersion = fwVersion;
        mPartnerFwVersion = partnerFwVersion;
        mFlashSize = flashSize;
        mIsReadyToUpdateFileSystem = isReadyToUpdateFileSystem;
    }

    public final String getFwVersion() {
        return mFwVersion;
    }

    public final FlashSizeEnum getFlashSize() {
        return mFlashSize;
    }
}
