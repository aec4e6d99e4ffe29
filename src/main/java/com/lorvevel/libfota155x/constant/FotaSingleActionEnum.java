package com.lorvevel.libfota155x.constant;

/**
 * What a single device's update can do next.
 */
public enum FotaSingleActionEnum {
    /**
     * The type that LorvevelFotaListener.onAvailableSingleActionUpdated takes.
     */
    StartFota,
    Commit,
    Cancel,
}
