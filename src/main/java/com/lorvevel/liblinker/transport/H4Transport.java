package com.lorvevel.liblinker.transport;

import com.lorvevel.libbase.constant.RaceId;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * H4 framing of RACE: 05 | type | length LE | id LE | payload, where length counts the id and the
 * payload, so a frame is 4 + length bytes. Outgoing data is cut into pieces of at most the link's
 * packet size; incoming bytes are gathered across chunks until a frame is whole. Bytes that can't
 * start a frame (wrong indicator, unknown type, length below 2) are skipped one at a time until a
 * frame start is found.
 */
public class H4Transport extends AbstractTransport {
    static final String TAG = "H4Transport";
    /**
     * Indicator byte, type byte and a two-byte length.
     */
    private static final int HEADER_LENGTH = 4;

    private final ByteArrayOutputStream mRxBuffer = new ByteArrayOutputStream();

    @Override
    public final boolean parseTxDataToPacket(byte[] data, int maxLen) {
        // maxLen 0 would never advance the offset below, so it is refused together with empty
        // data.
        if (data == null || data.length == 0 || maxLen <= 0) {
            gLogger.e(TAG, "error = nothing to send or invalid packet length: " + maxLen);
            return false;
        }

        // For example, 10 bytes with maxLen 4 queue packets of 4, 4 and 2 bytes.
        for (int offset = 0; offset < data.length; offset += maxLen) {
            mTxPacketQueue.offer(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + maxLen)));
        }
        return true;
    }

    @Override
    public final boolean parseRxDataToPacket(byte[] data) {
        if (data == null) {
            return false;
        }

        // Locked because clearRxBuffer() may run on another thread while bytes are being added.
        synchronized (mRxBuffer) {
            mRxBuffer.write(data, 0, data.length);
            // Holds only the tail left unparsed by the previous call, followed by the new chunk.
            byte[] buffer = mRxBuffer.toByteArray();
            int start = 0;

            while (buffer.length - start >= HEADER_LENGTH) {
                // Little-endian: length bytes 06 01 give 262, so the frame is 266 bytes.
                int length = (buffer[start + 2] & 0xFF) | ((buffer[start + 3] & 0xFF) << 8);
                // A length below 2 can't hold the id. Only one byte is skipped, because a real
                // frame start may lie inside the bogus header.
                if (!isFrameStart(buffer[start], buffer[start + 1]) || length < 2) {
                    gLogger.d(TAG, "state = skip byte: " + Converter.byte2HexStr(buffer[start]));
                    start++;
                    continue;
                }

                int frameLength = HEADER_LENGTH + length;
                // An incomplete frame is kept from its start for the next chunk. A header that
                // merely looks valid with a large length holds parsing until that many bytes have
                // arrived.
                if (buffer.length - start < frameLength) {
                    break;
                }
                mRxPacketQueue.offer(Arrays.copyOfRange(buffer, start, start + frameLength));
                start += frameLength;
            }

            // Bytes short of a header are kept only from a possible frame start on.
            while (start < buffer.length && buffer[start] != RaceId.RACE_CHANNEL) {
                // After a break on a partial frame, buffer[start] is already the indicator, so
                // nothing is dropped here.
                start++;
            }

            // Reads from the copied array, so resetting the stream first loses nothing.
            mRxBuffer.reset();
            mRxBuffer.write(buffer, start, buffer.length - start);
        }
        // True even when no frame was completed; only null input is refused.
        return true;
    }

    @Override
    public final void clearRxBuffer() {
        synchronized (mRxBuffer) {
            mRxBuffer.reset();
        }
    }

    private static boolean isFrameStart(byte channel, byte type) {
        return channel == RaceId.RACE_CHANNEL
                && (type == RaceId.TYPE_CMD || type == RaceId.TYPE_RESP
                || type == RaceId.TYPE_CMD_NO_RESP || type == RaceId.TYPE_INDICATION);
    }
}
