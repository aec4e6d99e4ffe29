package com.lorvevel.libbase.constant;

/**
 * RACE commands the SDK sends for its own queries, in one table that the SDK and the devices that
 * answer it share.
 *
 * Every frame is {@code 05 | type | length LE | id LE | payload}, where length = 2 + payload
 * length. Requests go as TYPE_CMD (0x5A), replies come back as TYPE_RESP (0x5B) with the same id.
 * Each reply payload starts with a status byte, {@link #STATUS_SUCCESS} meaning success; any other
 * value fails the request and nothing follows it. The layouts below give the payload only (the
 * bytes after the id).
 *
 * The ids lie in the 0x0E00 block, apart from the application's own commands (0x0005..0x008D) and
 * from the ids the SDK stages use (0x0900..0x0A09, 0x0D01, 0x1101, 0x2200..0x2209, 0x2C82).
 */
public final class RaceId {
    /** H4 indicator that opens every RACE frame. */
    public static final byte RACE_CHANNEL = 0x05;
    /** A command that expects a response. */
    public static final byte TYPE_CMD = 0x5A;
    /** A response to a command. */
    public static final byte TYPE_RESP = 0x5B;
    /** A command that expects no response. */
    public static final byte TYPE_CMD_NO_RESP = 0x5C;
    /** An indication sent by the device on its own (also the relay response type). */
    public static final byte TYPE_INDICATION = 0x5D;

    /** The status byte that opens every reply payload on success. */
    public static final byte STATUS_SUCCESS = 0x00;

    /**
     * Chip name. Request: no payload.
     * Reply: status(1) | chip name, ASCII, to the end of the frame (e.g. "AB1585").
     */
    public static final int GET_CHIP_NAME = 0x0E01;

    /**
     * Device type. Request: no payload.
     * Reply: status(1) | type(1): 0 = headset, 1 = earbuds (DeviceType values).
     */
    public static final int GET_DEVICE_TYPE = 0x0E02;

    /**
     * NVDM version. Request: no payload.
     * Reply: status(1) | version(1).
     */
    public static final int GET_NVDM_VERSION = 0x0E03;

    /**
     * Role of the connected device. Request: no payload.
     * Reply: status(1) | role(1): 0x40 = agent (the one role the SDK accepts for LE Audio).
     */
    public static final int GET_DEVICE_ROLE = 0x0E04;

    /**
     * Device information. Request: no payload.
     * Reply: status(1) | seven strings, each as length(1) | UTF-8 bytes, in this order:
     * vendor id, product id, manufacturer id, unique id, MAC address, device name, firmware
     * version (e.g. "v1.0.1").
     */
    public static final int GET_DEVICE_INFO = 0x0E05;

    /**
     * Battery. Request: no payload.
     * Reply: status(1) | level of the connected device in percent(1), 0..100.
     */
    public static final int GET_BATTERY = 0x0E06;

    /**
     * Device name. Request: the new name, UTF-8, to the end of the frame.
     * Reply: status(1).
     */
    public static final int SET_DEVICE_NAME = 0x0E07;

    /**
     * TWS connection status. Request: no payload.
     * Reply: status(1) | partner connected(1): 0 or 1 | agent side(1): 0 = left, 1 = right.
     */
    public static final int GET_TWS_STATUS = 0x0E08;

    /**
     * Audio feature capability. Request: no payload.
     * Reply: status(1) | capability bytes, to the end of the frame (any length, may be none).
     */
    public static final int GET_FEATURE_CAPABILITY = 0x0E09;

    /**
     * In a whole reply frame the payload starts at index 6: the status is frame[6] and its first
     * field frame[7]. A status-only reply is 7 bytes with a length field of 3, and a GET_BATTERY
     * reply needs 8. The class holds constants only and is never instantiated.
     */
    private RaceId() {
    }
}
