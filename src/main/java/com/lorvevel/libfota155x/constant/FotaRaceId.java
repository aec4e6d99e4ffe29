package com.lorvevel.libfota155x.constant;

/**
 * RACE commands of the firmware update (FOTA) of LorvevelFotaMgrEx, shared with the devices that
 * answer it. Framing, types and the leading status byte of each reply are those of
 * com.lorvevel.libbase.constant.RaceId: requests 05 5A, replies 05 5B with the same id, the
 * reply payload starting with a status byte (0 = success). Layouts give the payload only.
 *
 * An update runs: battery check (RaceId.GET_BATTERY; below the threshold it stops), START, DATA
 * for each chunk in order, CHECK; then, when the application applies it, the battery check again
 * and COMMIT, after which the device reboots into the new firmware and drops the link. CANCEL
 * ends an update at any point before COMMIT.
 */
public final class FotaRaceId {
    /**
     * Firmware version. Request: role(1): 0 = agent, 1 = partner.
     * Reply: status(1) | role(1) | version, UTF-8, to the end of the frame (e.g. "v1.0.1").
     */
    public static final int GET_FW_VERSION = 0x1C01;

    /**
     * Start of an update. Request: image size(4 LE) | CRC-32 of the image(4 LE).
     * Reply: status(1).
     */
    public static final int START = 0x1C02;

    /**
     * One chunk of the image, at most DATA_CHUNK_SIZE bytes, sent in order.
     * Request: offset in the image(4 LE) | data.
     * Reply: status(1) | offset(4 LE), that of the request.
     */
    public static final int DATA = 0x1C03;

    /**
     * End of the transfer: the device checks it holds the whole image with the CRC of START.
     * Request: no payload. Reply: status(1).
     */
    public static final int CHECK = 0x1C04;

    /**
     * Apply the image: the device answers, then reboots into it.
     * Request: no payload. Reply: status(1).
     */
    public static final int COMMIT = 0x1C05;

    /**
     * Drop the update under way. Request: no payload. Reply: status(1).
     */
    public static final int CANCEL = 0x1C06;

    /** Largest data part of a DATA request. */
    public static final int DATA_CHUNK_SIZE = 480;

    /**
     * A full DATA request carries 4 + 480 = 484 payload bytes, a length field of 486, in a
     * 490-byte frame. A 1000-byte image goes as three DATA requests at offsets 0, 480 and 960, the
     * last carrying 40 bytes.
     */
    private FotaRaceId() {
    }
}
