/*
 * Names the chip types, each pairing an int code with a display name. Each display name equals the
 * constant name except UNKNOWN's, which is Unknown, with code -1. Codes run 0 to 4, then jump to
 * hex values from 0x0b (11) up to 0x29 (41).
 */
package com.lorvevel.sdk.api.utils;

public enum ChipType {

    UNKNOWN(-1, "Unknown"),

    AB155x(0, "AB155x"),

    AB1562(1, "AB1562"),

    AB1568(2, "AB1568"),

    AB158x(3, "AB158x"),

    AB157x(4, "AB157x"),

    AB1562E(0x0b, "AB1562E"),

    AB1565_DUAL(0x15, "AB1565_DUAL"),

    AB1568_DUAL(0x16, "AB1568_DUAL"),

    AB1568_V3(0x17, "AB1568_V3"),

    AB1565_DUAL_V3(0x18, "AB1565_DUAL_V3"),

    AB1568_DUAL_V3(0x19, "AB1568_DUAL_V3"),

    AB158x_DUAL(0x1F, "AB158x_DUAL"),

    AB157x_DUAL(0x29, "AB157x_DUAL"),
    ;

    private int mValue;
    private String mName;

    ChipType(int value, String name)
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
