package io.raldenia.edge.bacnet.type;

import java.util.Arrays;

/**
 * A growable byte buffer with the BACnet write primitives — tag headers,
 * opening/closing tags and raw bytes. {@link #toByteArray()} emits the buffer's bytes.
 *
 * <p>All multi-byte integers are written big-endian. Mutable and not thread-safe.
 */
public final class EncodeBuffer {

    /**
     * Largest tag number that fits the inline 4-bit tag-number nibble. A number above
     * this overflows into an extended-tag-number octet via
     * {@link #writeTagHeader(int, TagClass, int) writeTagHeader}.
     */
    private static final int MAX_TAG_NUMBER_IN_HEADER = 14;
    private static final int EXTENDED_LENGTH_MARKER = 5;
    private static final int OPENING_TAG_LVT = 6;
    private static final int CLOSING_TAG_LVT = 7;
    private static final int CONTEXT_SPECIFIC_BIT = 0b00001000;
    private static final int LENGTH_1_BYTE_MAX = 253;
    private static final int LENGTH_2_BYTE_MARKER = 254;
    private static final int LENGTH_4_BYTE_MARKER = 255;
    private static final long LENGTH_2_BYTE_MAX = 0xFFFFL;
    private static final int INITIAL_CAPACITY = 64;

    private byte[] buffer = new byte[INITIAL_CAPACITY];
    private int position;

    /**
     * Creates an empty encode buffer.
     */
    public EncodeBuffer() {
    }

    /**
     * Creates an empty encode buffer pre-sized for at least {@code capacity} bytes, so a
     * large encode does not repeatedly grow-and-copy the internal array.
     * {@link #ensureCapacity} still grows it on demand, so an undersized hint is always safe.
     */
    public EncodeBuffer(final int capacity) {
        // Hints of 64 or less keep the default array; the value is a starting capacity, not a
        // limit.
        if (capacity > INITIAL_CAPACITY) {
            buffer = new byte[capacity];
        }
    }

    /**
     * Appends one byte.
     *
     * @param value the low 8 bits are written
     */
    public void writeByte(final int value) {
        ensureCapacity(1);
        buffer[position++] = (byte) (value & 0xFF);
    }

    /**
     * Appends raw bytes.
     *
     * @param bytes the bytes to write
     */
    public void writeBytes(final byte[] bytes) {
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    /**
     * Appends an unsigned integer as {@code byteCount} big-endian bytes.
     *
     * @param value     the value; only the low {@code byteCount} bytes are written
     * @param byteCount the field width in bytes
     */
    public void writeUnsignedInt(final long value, final int byteCount) {
        // Example: value 0x012C with byteCount 2 writes 0x01 then 0x2C; a byteCount of 0 or less
        // writes nothing.
        for (int shift = (byteCount - 1) * 8; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift));
        }
    }

    /**
     * Appends a primitive tag header — number, class, and value length, using the
     * extended-tag-number and extended-length forms where the values require them.
     *
     * @param tagNumber the tag number
     * @param tagClass  the tag class
     * @param length    the length of the value that follows
     */
    public void writeTag(final int tagNumber, final TagClass tagClass, final long length) {
        // Example: length 300 puts LVT 5 in the header, then writes 0xFE 0x01 0x2C.
        writeTagHeader(tagNumber, tagClass, lvtFieldFor(length));
        writeExtendedLengthIfNeeded(length);
    }

    /**
     * Appends an opening (constructed-value start) tag.
     *
     * @param tagNumber the context tag number
     */
    public void writeOpeningTag(final int tagNumber) {
        // Opening and closing tags are always context-specific here and never carry a length.
        writeTagHeader(tagNumber, TagClass.CONTEXT_SPECIFIC, OPENING_TAG_LVT);
    }

    /**
     * Appends a closing (constructed-value end) tag.
     *
     * @param tagNumber the context tag number
     */
    public void writeClosingTag(final int tagNumber) {
        writeTagHeader(tagNumber, TagClass.CONTEXT_SPECIFIC, CLOSING_TAG_LVT);
    }

    /**
     * Returns the buffer's bytes.
     *
     * @return a copy of the written bytes
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, position);
    }

    /**
     * Returns the number of bytes written.
     *
     * @return the buffer's length
     */
    public int size() {
        return position;
    }

    /**
     * Truncates the buffer back to {@code mark} bytes, discarding everything written
     * after it, e.g. to roll back a partially-encoded segment.
     *
     * @param mark the length to truncate to (must be between 0 and the current size)
     */
    public void truncate(final int mark) {
        if (mark < 0 || mark > position) {
            throw new IllegalArgumentException(
                    "Invalid truncate mark " + mark + " (size=" + position + ")");
        }
        // Only the logical size moves; the array keeps its capacity and later writes overwrite the
        // discarded bytes.
        position = mark;
    }

    private void ensureCapacity(final int additional) {
        if (position + additional > buffer.length) {
            // Doubling keeps repeated appends cheap; e.g. a full 64-byte array needing 200 more
            // grows to 264, not 128.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + additional));
        }
    }

    private static int lvtFieldFor(final long length) {
        // Lengths 0-4 fit the LVT field directly; 5 and above use LVT 5 plus extended octets.
        return length < EXTENDED_LENGTH_MARKER ? (int) length : EXTENDED_LENGTH_MARKER;
    }

    private void writeTagHeader(final int tagNumber, final TagClass tagClass, final int lvtField) {
        final int classBit = tagClass == TagClass.CONTEXT_SPECIFIC ? CONTEXT_SPECIFIC_BIT : 0;
        // Example: tag 2, context-specific, LVT 1 gives 0x29; tag 20, application, LVT 3 gives
        // 0xF3 then 0x14.
        final int tagNumberNibble = Math.min(tagNumber, 15);
        writeByte((tagNumberNibble << 4) | classBit | lvtField);
        if (tagNumber > MAX_TAG_NUMBER_IN_HEADER) { // extended tag number
            writeByte(tagNumber);
        }
    }

    private void writeExtendedLengthIfNeeded(final long length) {
        if (length < EXTENDED_LENGTH_MARKER) {
            return;
        }
        if (length <= LENGTH_1_BYTE_MAX) {
            // Up to 253 fits one octet because 254 and 255 are the 2- and 4-octet escapes.
            writeByte((int) length);
        } else if (length <= LENGTH_2_BYTE_MAX) {
            writeByte(LENGTH_2_BYTE_MARKER);
            writeUnsignedInt(length, 2);
        } else {
            writeByte(LENGTH_4_BYTE_MARKER);
            writeUnsignedInt(length, 4);
        }
    }
}
