/*
 * Encodes unsigned integers and byte runs in big- or little-endian order into a growable array,
 * appending at size. Each write calls ensureCapacity before storing, and the write methods return
 * this so calls can be chained. toByteArray copies out the written prefix. reset rewinds size so
 * the same buffer can be reused without reallocating.
 */
package io.raldenia.edge.common.codec;

import java.nio.ByteOrder;
import java.util.Arrays;

public final class ByteWriter {

    private static final int DEFAULT_CAPACITY = 256;

    private final ByteOrder order;

    /**
     * Only the first size bytes are written content; the rest is spare capacity.
     */
    private byte[] buffer;
    private int size;

    public ByteWriter() {
        this(DEFAULT_CAPACITY, ByteOrder.BIG_ENDIAN);
    }

    public ByteWriter(final int initialCapacity) {
        this(initialCapacity, ByteOrder.BIG_ENDIAN);
    }

    public ByteWriter(final int initialCapacity, final ByteOrder order) {
        if (initialCapacity <= 0) {
            throw new IllegalArgumentException("initialCapacity must be positive: " + initialCapacity);
        }
        this.buffer = new byte[initialCapacity];
        this.order = order;
    }

    public ByteWriter writeU8(final int value) {
        ensureCapacity(1);
        // The cast keeps only the low 8 bits, so 0x1FF is written as 0xFF.
        buffer[size++] = (byte) value;
        return this;
    }

    public ByteWriter writeU16(final int value) {
        ensureCapacity(2);
        if (order == ByteOrder.BIG_ENDIAN) {
            // Shifting right by 8 moves bits 8 to 15 into the low byte for the cast, and any bits
            // above 15 are dropped.
            buffer[size++] = (byte) (value >>> 8);
            buffer[size++] = (byte) value;
        } else {
            buffer[size++] = (byte) value;
            buffer[size++] = (byte) (value >>> 8);
        }
        return this;
    }

    public ByteWriter writeU32(final long value) {
        ensureCapacity(4);
        if (order == ByteOrder.BIG_ENDIAN) {
            buffer[size++] = (byte) (value >>> 24);
            buffer[size++] = (byte) (value >>> 16);
            buffer[size++] = (byte) (value >>> 8);
            buffer[size++] = (byte) value;
        } else {
            buffer[size++] = (byte) value;
            buffer[size++] = (byte) (value >>> 8);
            buffer[size++] = (byte) (value >>> 16);
            buffer[size++] = (byte) (value >>> 24);
        }
        return this;
    }

    public ByteWriter writeU64(final long value) {
        ensureCapacity(8);
        if (order == ByteOrder.BIG_ENDIAN) {
            // Shifts of 56, 48 and so on down to 0 emit the most significant byte first. The
            // little-endian loop runs the same shifts in reverse order.
            for (int shift = 56; shift >= 0; shift -= 8) {
                buffer[size++] = (byte) (value >>> shift);
            }
        } else {
            for (int shift = 0; shift < 64; shift += 8) {
                buffer[size++] = (byte) (value >>> shift);
            }
        }
        return this;
    }

    public ByteWriter writeBytes(final byte[] data) {
        return writeBytes(data, 0, data.length);
    }

    public ByteWriter writeBytes(final byte[] data, final int offset, final int length) {
        // The range is checked before growing, so an invalid range leaves buffer and size
        // unchanged.
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException(
                    "offset/length out of range for array of " + data.length);
        }
        ensureCapacity(length);
        System.arraycopy(data, offset, buffer, size, length);
        size += length;
        return this;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * @return a copy of the bytes written so far
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }

    public void reset() {
        // The buffer keeps its capacity, and old bytes are overwritten by later writes.
        size = 0;
    }

    private void ensureCapacity(final int additional) {
        final int needed = size + additional;
        if (needed > buffer.length) {
            // Growth is at least a doubling, so many small writes trigger only a few copies. For
            // example, writing 8 bytes at size 250 into a 256-byte buffer needs 258 and gets
            // max(258, 512) = 512.
            buffer = Arrays.copyOf(buffer, Math.max(needed, buffer.length * 2));
        }
    }
}
