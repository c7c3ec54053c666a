/*
 * Decodes unsigned big- or little-endian integers and byte runs from a window of a byte array,
 * moving one cursor forward with each read. The window is fixed at construction as offset up to
 * offset plus length. Every read first calls require, which throws CodecException when too few
 * bytes remain, so a failed read leaves the cursor where it was. Callers can check remaining or
 * isDrained to confirm that a whole message was consumed.
 */
package io.raldenia.edge.common.codec;

import java.nio.ByteOrder;
import java.util.Arrays;

public final class ByteReader {

    /**
     * The array is stored as given, not copied, so later changes to it show up in reads.
     */
    private final byte[] data;
    private final int limit;
    private final ByteOrder order;
    /**
     * This is an absolute index into data, starting at offset and advancing to at most limit.
     */
    private int position;

    public ByteReader(final byte[] data) {
        this(data, 0, data.length, ByteOrder.BIG_ENDIAN);
    }

    public ByteReader(final byte[] data, final int offset, final int length) {
        this(data, offset, length, ByteOrder.BIG_ENDIAN);
    }

    public ByteReader(final byte[] data, final int offset, final int length,
                      final ByteOrder order) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException(
                    "offset/length out of range for array of " + data.length);
        }
        this.data = data;
        this.position = offset;
        this.limit = offset + length;
        this.order = order;
    }

    public int readU8() {
        require(1);
        // Masking with 0xFF undoes sign extension, so the byte -1 reads as 255.
        return data[position++] & 0xFF;
    }

    public int readU16() {
        require(2);
        final int value;
        // For the bytes 0x12 0x34, big-endian gives 0x1234 and little-endian gives 0x3412.
        if (order == ByteOrder.BIG_ENDIAN) {
            value = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
        } else {
            value = (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8);
        }
        position += 2;
        return value;
    }

    public long readU32() {
        require(4);
        final long value;
        if (order == ByteOrder.BIG_ENDIAN) {
            // Widening to long before shifting keeps values of 2^31 and above positive, where an
            // int shift of 0xFF by 24 would go negative.
            value = ((long) (data[position] & 0xFF) << 24)
                    | ((long) (data[position + 1] & 0xFF) << 16)
                    | ((long) (data[position + 2] & 0xFF) << 8)
                    | (data[position + 3] & 0xFF);
        } else {
            value = (data[position] & 0xFFL)
                    | ((long) (data[position + 1] & 0xFF) << 8)
                    | ((long) (data[position + 2] & 0xFF) << 16)
                    | ((long) (data[position + 3] & 0xFF) << 24);
        }
        position += 4;
        return value;
    }

    public long readU64() {
        require(8);
        long value = 0;
        // All 64 bits are filled, so values at or above 2^63 come back as negative longs. The
        // little-endian loop walks from the last byte to the first, so the last byte ends up most
        // significant.
        if (order == ByteOrder.BIG_ENDIAN) {
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (data[position + i] & 0xFF);
            }
        } else {
            for (int i = 7; i >= 0; i--) {
                value = (value << 8) | (data[position + i] & 0xFF);
            }
        }
        position += 8;
        return value;
    }

    public byte[] readBytes(final int length) {
        require(length);
        final byte[] result = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return result;
    }

    public void skip(final int length) {
        require(length);
        position += length;
    }

    public int remaining() {
        // Because position and limit are both absolute, this counts the bytes left in the window,
        // not in the whole array.
        return limit - position;
    }

    public int position() {
        return position;
    }

    public boolean isDrained() {
        return position == limit;
    }

    /**
     * Negative counts are rejected separately, so readBytes and skip can never move the cursor
     * backwards.
     */
    private void require(final int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count must be non-negative: " + count);
        }
        if (position + count > limit) {
            throw new CodecException("Truncated input: wanted " + count
                    + " byte(s), " + remaining() + " remaining at position " + position);
        }
    }
}
