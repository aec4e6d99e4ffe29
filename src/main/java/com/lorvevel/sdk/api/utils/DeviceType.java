/*
 * Names device types by int code and display name, and getDeviceType turns a raw code back into a
 * constant.
 */
package com.lorvevel.sdk.api.utils;

public enum DeviceType {

    UNKNOWN(-1, "Unknown"),

    HEADSET(0, "Headset"),

    EARBUDS(1, "Earbuds"),

    SPEAKER(2, "Speaker"),
    ;

    private int mValue;
    private String mName;

    DeviceType(int value, String name)
    {
        mValue = value;
        mName = name;
    }

    /**
     * Any value without a type returns UNKNOWN.
     */
    public static DeviceType getDeviceType(int value){

        // This switch repeats the codes given to the constructors instead of reading getValue. A
        // new constant therefore needs a matching case here, or its code returns UNKNOWN; for
        // example, 2 gives SPEAKER.
        switch (value){
            case 0 : return HEADSET;

            case 1 : return EARBUDS;

            case 2 : return SPEAKER;

            default: return UNKNOWN;
        }

    }

    public int getValue()
    {
        return mValue;
    }
    public String getName(){return mName;}

}
