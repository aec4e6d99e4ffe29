/*
 * Lists the notification module identifiers, each an int code with a description string identical
 * to the constant's name. Codes are written in hex and rise in declaration order, from 0x05 up to
 * 0x12BD (4797). Unlike ChipType, DeviceType and LorvevelMessageID, it has no UNKNOWN constant, so
 * a code outside the list has no constant to fall back on.
 */
package com.lorvevel.sdk.api.utils;

public enum LorvevelNotifyModuleId {
    NOTIFY_ANC_STATUS(0x05, "NOTIFY_ANC_STATUS"),

    NOTIFY_ADAPTIVE_EQ_INDEX(0x15, "NOTIFY_ADAPTIVE_EQ_INDEX"),

    NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS(0x18, "NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS"),

    /**
     * NOTIFY_CUSTOMER_BASE is 0x64 (100); the battery and AWS entries follow it one by one at 0x65
     * to 0x68 (101 to 104).
     */
    NOTIFY_CUSTOMER_BASE(0x64, "NOTIFY_CUSTOMER_BASE"),

    NOTIFY_AGENT_BATTERY(0x65, "NOTIFY_AGENT_BATTERY"),

    NOTIFY_PARTNER_BATTERY(0x66, "NOTIFY_PARTNER_BATTERY"),

    NOTIFY_BOX_BATTERY(0x67, "NOTIFY_BOX_BATTERY"),

    NOTIFY_AWS_STATE(0x68, "NOTIFY_AWS_STATE"),

    NOTIFY_TOUCH_STATE(0xC8, "NOTIFY_TOUCH_STATE"),

    NOTIFY_ADVANCED_PASSTHROUGH(0xD0, "NOTIFY_ADVANCED_PASSTHROUGH"),

    NOTIFY_ENVIRONMENT_DETECTION_INFO(0x12C, "NOTIFY_ENVIRONMENT_DETECTION_INFO"),

    NOTIFY_WIND_INFO(0x12D, "NOTIFY_WIND_INFO"),

    NOTIFY_HA_LEVEL_INDEX(0x2BE, "NOTIFY_HA_LEVEL_INDEX"),

    NOTIFY_HA_VOLUME_INDEX(0x2C1, "NOTIFY_HA_VOLUME_INDEX"),

    NOTIFY_HA_MODE_INDEX(0x2C3, "NOTIFY_HA_MODE_INDEX"),

    NOTIFY_HA_AEA_CONFIGURATION(0x2C5, "NOTIFY_HA_AEA_CONFIGURATION"),

    NOTIFY_HA_BEAMFORMING_SETTING(0x2C7, "NOTIFY_HA_BEAMFORMING_SETTING"),

    NOTIFY_HA_TURNING_MODE_SWITCH(0x2CF, "NOTIFY_HA_TURNING_MODE_SWITCH"),

    NOTIFY_HA_TEST_MODE_SWITCH(0x2D0, "NOTIFY_HA_TEST_MODE_SWITCH"),

    NOTIFY_HA_MIC_CONTROL_CNANNEL(0x2D8, "NOTIFY_HA_MIC_CONTROL_CNANNEL"),

    /**
     * The list ends with a semicolon on this constant, so adding one after it means changing this
     * line to end with a comma.
     */
    NOTIFY_HEAR_THROUGH_SWITCH(0x12BD, "NOTIFY_HEAR_THROUGH_SWITCH");

    private int mValue;
    /**
     * Set only by the constructor and returned unchanged by getDescription.
     */
    private String mDescription;

    LorvevelNotifyModuleId(int value, String description)
    {
        mValue = value;
        mDescription = description;
    }

    public  int getValue()
    {
        return mValue;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
