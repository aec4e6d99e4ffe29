package com.lorvevel.libfota155x.constant;

/**
 * What a pair's update can do next.
 */
public enum FotaDualActionEnum {
    /**
     * The type that LorvevelFotaListener.onAvailableDualActionUpdated takes.
     */
    StartFota,
    Commit,
    Cancel,
}
