package com.lorvevel.libbase.constant;

/**
 * The device connected to the phone (agent), the other earbud (partner), or both.
 */
public enum AgentPartnerEnum {
    AGENT((byte) 0x00),
    PARTNER((byte) 0x01),
    BOTH((byte) 0x02),
    ;

    private byte mId;

    AgentPartnerEnum(byte id) {
        mId = id;
    }

    /**
     * The byte that role payloads carry, such as the role byte of GET_FW_VERSION.
     */
    public final byte getId() {
        return mId;
    }
}
