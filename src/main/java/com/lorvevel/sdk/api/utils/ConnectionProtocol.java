package com.lorvevel.sdk.api.utils;

/**
 * Link protocols, each a distinct bit so that a set of them fits in one int.
 */
public enum ConnectionProtocol {

    /**
     * Values are single bits 0x01, 0x02 and 0x04, so BLE | LEA = 0x05. A new protocol needs the
     * next unused bit, 0x08.
     */
    PROTOCOL_BLE(0x01, "PROTOCOL_BLE"),

    PROTOCOL_SPP(0x02, "PROTOCOL_SPP"),

    PROTOCOL_LEA(0x04, "PROTOCOL_LEA"),
    ;

    private int mValue;
    private String mName;

    ConnectionProtocol(int value, String name)
    {
        mValue = value;
        mName = name;
    }

    public int getValue()
    {
        return mValue;
    }
    public String getName()
    {
        return mName;
    }
}
