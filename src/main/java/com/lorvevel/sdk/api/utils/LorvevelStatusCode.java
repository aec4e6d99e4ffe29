package com.lorvevel.sdk.api.utils;

/**
 * Result of a request, with its numeric code; success is 0.
 */
public enum LorvevelStatusCode {

    /**
     * Codes are fixed by value, not by ordinal. Only 0 means success.
     */
    STATUS_SUCCESS(0),

    STATUS_FAIL(1),

    STATUS_TIMEOUT(2),

    STATUS_CANCEL(3),
    ;

    private int mValue;

    LorvevelStatusCode(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }
}
