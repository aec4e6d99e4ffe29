package com.lorvevel.liblinker.model;

/**
 * Where and how to link: the device address, the link type and the largest packet the link
 * carries.
 */
public class LinkParam {
    public enum LinkType {
        SPP,
        GATT_LE,
    }

    /** Largest packet the host hands the link before the link reports its own limit. */
    public static final int DEFAULT_MTU = 512;

    protected String mLinkAddress;
    protected LinkType mLinkType;
    /**
     * Starts at DEFAULT_MTU; the field is protected, so subclasses and this package can change it.
     */
    protected int mMtu = DEFAULT_MTU;

    /**
     * Only a subclass or this package builds one, and the link type it passes here has no setter.
     */
    protected LinkParam(String linkAddress, LinkType linkType) {
        mLinkAddress = linkAddress;
        mLinkType = linkType;
    }

    public final String getLinkAddress() {
        return mLinkAddress;
    }

    /**
     * Replaces only the address; the link type stays as constructed.
     */
    public final void updateLinkAddress(String linkAddress) {
        mLinkAddress = linkAddress;
    }

    public final LinkType getLinkType() {
        return mLinkType;
    }

    public final int getMtu() {
        return mMtu;
    }
}
