package com.lorvevel.libutils;

/**
 * Byte helpers. The wire is little-endian; the two-byte and four-byte readers take their bytes
 * high first, except bytesToInt32, which takes a wire-order (little-endian) array.
 */
public class Converter {

    /**
     * Upper-case hex pairs separated by spaces, e.g. "05 5A 02 00"; an empty string for null.
     */
    public static String byte2HexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Three characters per byte: two digits and a separator. The last byte has no separator,
        // so one slot is spare.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(byte2HexStr(bytes[i]));
        }
        return sb.toString();
    }

    public static String byte2HexStr(byte b) {
        // Masked so a negative byte prints as two digits: (byte) -1 gives "FF".
        return String.format("%02X", b & 0xFF);
    }

    public static short bytesToShort(byte high, byte low) {
        // For example, high 0x80 and low 0x01 give -32767 here, while bytesToU16 gives 32769.
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    public static int bytesToU16(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int bytesToInt32(byte[] littleEndian) {
        // Needs at least 4 bytes; fewer throw ArrayIndexOutOfBoundsException, and extra bytes are
        // ignored. For example, {01, 00, 00, 00} gives 1.
        return (littleEndian[0] & 0xFF)
                | ((littleEndian[1] & 0xFF) << 8)
                | ((littleEndian[2] & 0xFF) << 16)
                | ((littleEndian[3] & 0xFF) << 24);
    }

    public static int bytesToInt32BE(byte b3, byte b2, byte b1, byte b0) {
        // A top byte of 0x80 or more gives a negative int.
        return ((b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
    }

    /**
     * Wire order: low byte first.
     */
    public static byte[] shortToBytes(short value) {
        // For example, 0x1234 gives {0x34, 0x12}.
        return new byte[] {(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }
}
