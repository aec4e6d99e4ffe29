package com.lorvevel.libbase.RaceCommand.packet;

import com.lorvevel.libbase.constant.RaceId;

/**
 * One RACE frame: 05 | type | length LE | id LE | payload, where length counts the two id bytes
 * and the payload.
 */
public class RacePacket {
    private byte mType;
    private int mRaceId;
    private byte[] mPayload;
    private PacketStatusEnum mPacketStatusEnum = PacketStatusEnum.NotSend;

    public RacePacket(byte type, int raceId) {
        this(type, raceId, null);
    }

    /**
     * A null payload gives an id-only frame.
     */
    public RacePacket(byte type, int raceId, byte[] payload) {
        mType = type;
        mRaceId = raceId;
        // Never null from here on, so getRaw copies it without a check; an empty payload gives a
        // 6-byte frame.
        mPayload = (payload == null) ? new byte[0] : payload;
    }

    public final void setPayload(byte[] payload) {
        mPayload = (payload == null) ? new byte[0] : payload;
    }

    public final void setPacketStatusEnum(PacketStatusEnum status) {
        mPacketStatusEnum = status;
    }

    public final byte[] getRaw() {
        // The length field counts the two id bytes and the payload: a 3-byte payload gives 5, in a
        // frame of 4 + 5 = 9 bytes.
        int length = 2 + mPayload.length;
        byte[] raw = new byte[4 + length];
        raw[0] = RaceId.RACE_CHANNEL;
        raw[1] = mType;
        // Low byte first: a length of 5 goes out as 05 00.
        raw[2] = (byte) (length & 0xFF);
        raw[3] = (byte) ((length >> 8) & 0xFF);
        raw[4] = (byte) (mRaceId & 0xFF);
        raw[5] = (byte) ((mRaceId >> 8) & 0xFF);
        System.arraycopy(mPayload, 0, raw, 6, mPayload.length);
        return raw;
    }

    /**
     * Reads the id of a whole frame (bytes 4 and 5, little-endian), or -1 for a frame too short
     * to hold one.
     */
    public static int getRaceId(byte[] frame) {
        // Four header bytes and two id bytes come before any payload.
        if (frame == null || frame.length < 6) {
            return -1;
        }
        return (frame[4] & 0xFF) | ((frame[5] & 0xFF) << 8);
    }
}
