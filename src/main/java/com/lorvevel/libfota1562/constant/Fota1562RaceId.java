package com.lorvevel.libfota1562.constant;

/**
 * RACE commands of the AB1562 firmware update (FOTA) of LorvevelFotaMgrEx1562, shared with the
 * devices that answer it. Framing, types and the leading status byte of each reply are those of
 * com.lorvevel.libbase.constant.RaceId: requests 05 5A, replies 05 5B with the same id, the
 * reply payload starting with a status byte (0 = success). Layouts give the payload only. The ids
 * lie in the 0x1D60 block, apart from those of RaceId and of the other FOTA (0x1C01..0x1C06).
 *
 * A device whose flash has no room for a firmware image beside its file system receives the
 * firmware image into the file system's space, erasing it, and takes an update in two parts: the
 * firmware image and its COMMIT, then, once it runs the new firmware, the file-system image and
 * its COMMIT. Each image goes: battery check (RaceId.GET_BATTERY; below the threshold it stops),
 * START, DATA for each chunk in order, CHECK; then the battery check again and COMMIT, after
 * which the device reboots and drops the link. CANCEL ends an image at any point before COMMIT.
 */
public final class Fota1562RaceId {
    /**
     * FOTA info of the connected device. Request: no payload.
     * Reply: status(1) | file system needed(1): 1 = its flash takes the file system as an image of
     * its own, 0 = not | state(2), shown as hex "XX XX": 00 00 = nothing pending, 01 01 = the file
     * system was erased for a firmware image not yet committed, 02 22 = the new firmware runs
     * and its file system is still to come | firmware version, UTF-8, to the end of the frame.
     */
    public static final int GET_FOTA_INFO = 0x1D61;

    /**
     * File-system (ROFS) version. Request: role(1): 0 = agent, 1 = partner, 2 = both.
     * Reply: status(1) | version, UTF-8, to the end of the frame. A device without a file system
     * (erased) answers a failed status.
     */
    public static final int GET_ROFS_VERSION = 0x1D62;

    /**
     * Start of an image. Request: kind(1): IMAGE_FIRMWARE or IMAGE_FILE_SYSTEM | image size(4 LE)
     * | CRC-32 of the image(4 LE). Reply: status(1).
     */
    public static final int START = 0x1D63;

    /**
     * One chunk of the image, at most DATA_CHUNK_SIZE bytes, sent in order.
     * Request: offset in the image(4 LE) | data.
     * Reply: status(1) | offset(4 LE), that of the request.
     */
    public static final int DATA = 0x1D64;

    /**
     * End of an image: the device checks it holds the whole image with the CRC of START and that
     * the image is of the kind START named. Request: no payload. Reply: status(1).
     */
    public static final int CHECK = 0x1D65;

    /**
     * Apply the checked image: the device answers, then reboots with it.
     * Request: no payload. Reply: status(1).
     */
    public static final int COMMIT = 0x1D66;

    /**
     * Drop the image under way. Request: no payload. Reply: status(1).
     */
    public static final int CANCEL = 0x1D67;

    /** START kind: a firmware image. */
    public static final byte IMAGE_FIRMWARE = 0;

    /** START kind: a file-system image. */
    public static final byte IMAGE_FILE_SYSTEM = 1;

    /** Largest data part of a DATA request. */
    public static final int DATA_CHUNK_SIZE = 480;

    /**
     * Constants only, never instantiated. The values are the wire contract with the devices that
     * answer these commands: changing an id, a kind or a layout here breaks the exchange with
     * devices that keep the old ones. A DATA request carries at most 4 + 480 = 484 payload bytes.
     * An image of 1000 bytes therefore goes in three chunks at offsets 0, 480 and 960, the last of
     * 40 bytes.
     */
    private Fota1562RaceId() {
    }
}
