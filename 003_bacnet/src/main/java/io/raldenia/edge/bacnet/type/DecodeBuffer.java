package io.raldenia.edge.bacnet.type;

import io.raldenia.edge.bacnet.exception.BacnetParseException;

import java.util.Arrays;

/**
 * A read cursor over a byte range, with the BACnet read primitives — tag headers,
 * length-prefixed values, and peek/rewind of tags.
 *
 * <p>All multi-byte integers are big-endian. Any read that runs out of bytes or sees
 * a malformed field throws {@link BacnetParseException}.
 */
public final class DecodeBuffer {

    /**
     * First header octet layout: tag number in bits 7-4, class in bit 3, length/value/type in bits
     * 2-0.
     */
    private static final int CONTEXT_SPECIFIC_BIT = 0b00001000;
    private static final int LVT_MASK = 0b00000111;
    private static final int EXTENDED_TAG_NUMBER_NIBBLE = 0b00001111;
    private static final int EXTENDED_LENGTH_MARKER = 5;
    private static final int OPENING_TAG_LVT = 6;
    private static final int CLOSING_TAG_LVT = 7;
    /**
     * Extended-length escapes: 254 means a 2-octet length follows and 255 a 4-octet one; 0-253 is
     * the length itself.
     */
    private static final int LENGTH_2_BYTE_MARKER = 254;
    private static final int LENGTH_4_BYTE_MARKER = 255;

    /**
     * Maximum nesting depth for {@link #skipValue()} of constructed (opening/closing)
     * values. Deeply nested malformed input is rejected with a
     * {@link BacnetParseException} once this depth is exceeded.
     */
    private static final int MAX_DEPTH = 64;

    /**
     * offset, end and position are absolute indices into data; position() subtracts offset to
     * report a relative one.
     */
    private final byte[] data;
    private final int offset;
    private final int end;
    private int position;

    /**
     * Creates a decode buffer over a copy of the given bytes.
     *
     * @param data the bytes to decode
     */
    public DecodeBuffer(final byte[] data) {
        // The copy means later changes to the caller's array cannot affect reads, unlike wrap.
        this(data.clone(), 0, data.length);
    }

    private DecodeBuffer(final byte[] data, final int offset, final int length) {
        this.data = data;
        this.offset = offset;
        this.end = offset + length;
        this.position = offset;
    }

    /**
     * Wraps a byte array for reading without copying it; the array is not modified
     * by the buffer. {@link #position()} reports the offset relative to the start of
     * {@code data}.
     *
     * @param data the bytes to read; must not be modified for the buffer's lifetime
     * @return a decode buffer positioned at the start of {@code data}
     */
    public static DecodeBuffer wrap(final byte[] data) {
        return new DecodeBuffer(data, 0, data.length);
    }

    /**
     * Creates a decode buffer over the range {@code [offset, offset + length)} of
     * {@code data}. The array is wrapped (no copy).
     *
     * @param data   the bytes
     * @param offset the start offset
     * @param length the number of bytes
     * @return a decode buffer over that range
     * @throws IllegalArgumentException if the range is out of bounds
     */
    public static DecodeBuffer wrap(final byte[] data, final int offset, final int length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException(
                    "Invalid range: offset=" + offset + " length=" + length
                            + " data.length=" + data.length);
        }
        return new DecodeBuffer(data, offset, length);
    }

    /**
     * Returns the number of unread bytes.
     *
     * @return remaining byte count
     */
    public int remaining() {
        return end - position;
    }

    /**
     * Returns whether any unread bytes remain.
     *
     * @return true if there are more bytes
     */
    public boolean hasRemaining() {
        return remaining() > 0;
    }

    /**
     * Returns the current read position as an offset from the start of the buffer.
     *
     * @return the position
     */
    public int position() {
        return position - offset;
    }

    /**
     * Reads the next byte as an unsigned value.
     *
     * @return the byte in the range 0-255
     * @throws BacnetParseException if no bytes remain
     */
    public int readUnsignedByte() {
        requireRemaining(1);
        // Masked because Java bytes are signed, e.g. 0xFF reads as 255 rather than -1.
        return data[position++] & 0xFF;
    }

    /**
     * Returns the next byte as an unsigned value without consuming it.
     *
     * @return the byte in the range 0-255
     * @throws BacnetParseException if no bytes remain
     */
    public int peekUnsignedByte() {
        requireRemaining(1);
        return data[position] & 0xFF;
    }

    /**
     * Reads {@code length} bytes as a raw array.
     *
     * @param length the number of bytes to read
     * @return a new array with those bytes
     * @throws BacnetParseException if fewer than {@code length} bytes remain
     */
    public byte[] readBytes(final int length) {
        // A negative length (a corrupt tag length that wrapped in the (int) cast)
        // would otherwise move position backwards. Reject it as a parse error instead.
        if (length < 0) {
            throw new BacnetParseException(
                    "Invalid byte count " + length + " at position " + position);
        }
        requireRemaining(length);
        final byte[] result = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return result;
    }

    /**
     * Reads a big-endian unsigned integer of the given byte width.
     *
     * @param byteCount the width in bytes, 1 to 8
     * @return the value
     * @throws BacnetParseException if {@code byteCount} is out of range or not enough bytes remain
     */
    public long readUnsignedInt(final int byteCount) {
        if (byteCount < 1 || byteCount > 8) {
            throw new BacnetParseException(
                    "Invalid unsigned integer width " + byteCount + " at position " + position);
        }
        requireRemaining(byteCount);
        long value = 0;
        for (int i = 0; i < byteCount; i++) {
            // Example: 0x01 0x2C with byteCount 2 gives 300.
            value = (value << 8) | readUnsignedByte();
        }
        return value;
    }

    /**
     * Reads the next tag header — number, class, and either the value length, the
     * opening/closing marker, or the extended-length escape.
     *
     * @return the parsed tag
     * @throws BacnetParseException if the header is malformed or truncated
     */
    public Tag readTag() {
        final int first = readUnsignedByte();
        // Example: first octet 0x29 gives tag 2, context-specific, LVT 1; a nibble of 15 means the
        // number is in the next octet.
        final int tagNumberNibble = (first >> 4) & EXTENDED_TAG_NUMBER_NIBBLE;
        final TagClass tagClass = (first & CONTEXT_SPECIFIC_BIT) != 0
                ? TagClass.CONTEXT_SPECIFIC : TagClass.APPLICATION;
        final int lvt = first & LVT_MASK;
        final int tagNumber = tagNumberNibble == EXTENDED_TAG_NUMBER_NIBBLE
                ? readUnsignedByte() : tagNumberNibble;
        // Tag rejects an extended tag number of 255 with IllegalArgumentException; it is rethrown
        // as a parse error so callers see one exception type.
        try {
            if (lvt == OPENING_TAG_LVT) {
                return new Tag(tagNumber, tagClass, true, false, 0);
            }
            if (lvt == CLOSING_TAG_LVT) {
                return new Tag(tagNumber, tagClass, false, true, 0);
            }
            // LVT 0-4 is the length itself; 5 escapes to the following length octets.
            final long length = lvt == EXTENDED_LENGTH_MARKER ? readExtendedLength() : lvt;
            return new Tag(tagNumber, tagClass, false, false, length);
        } catch (final IllegalArgumentException e) {
            throw new BacnetParseException(
                    "Invalid tag at position " + (position - 1) + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the next tag without consuming it.
     *
     * @return the parsed tag
     * @throws BacnetParseException if the header is malformed or truncated
     */
    public Tag peekTag() {
        final int start = position;
        final Tag tag = readTag();
        position = start;
        return tag;
    }

    /**
     * Skips the next encoded value entirely — a primitive tag's contents or a whole
     * constructed value (its opening tag, balanced inner values, and closing tag) —
     * advancing past only that value and leaving any following data untouched.
     *
     * @throws BacnetParseException if the value is malformed or truncated
     */
    public void skipValue() {
        skipValue(0);
    }

    /**
     * Skips one value at the given nesting depth, advancing past only that value.
     * {@code depth} is how many constructed values this is nested within ({@code 0} at
     * the top level); it is capped at {@link #MAX_DEPTH}.
     */
    private void skipValue(final int depth) {
        if (depth > MAX_DEPTH) {
            throw new BacnetParseException(
                    "Constructed value nesting depth exceeds " + MAX_DEPTH
                            + " at position " + position);
        }
        final Tag tag = readTag();
        if (tag.closing()) {
            // A closing tag with no matching opening tag is malformed input.
            throw new BacnetParseException(
                    "Unexpected closing tag " + tag.number() + " while skipping a value");
        }
        if (tag.opening()) {
            // Nesting is tracked with a counter rather than recursion, so deeply nested input
            // cannot overflow the stack.
            int currentDepth = 1;
            while (currentDepth > 0) {
                // Checked at the top of each iteration, so the 65th nested opening tag is read and
                // the error is raised before anything after it.
                if (depth + currentDepth > MAX_DEPTH) {
                    throw new BacnetParseException(
                            "Constructed value nesting depth exceeds " + MAX_DEPTH
                                    + " at position " + position);
                }
                final Tag next = readTag();
                if (next.opening()) {
                    currentDepth++;
                } else if (next.closing()) {
                    currentDepth--;
                } else {
                    // Application tag 1 (Boolean) keeps its value in the LVT, so no content
                    // follows; context tag 1 uses an ordinary length.
                    skip(next.tagClass() == TagClass.APPLICATION && next.number() == 1
                            ? 0 : next.length());
                }
            }
        } else {
            // Same Boolean rule as inside a constructed value.
            skip(tag.tagClass() == TagClass.APPLICATION && tag.number() == 1
                    ? 0 : tag.length());
        }
    }

    /**
     * Reads the raw contents of a {@code [contextTagNumber]} constructed value — every
     * byte between its opening and closing tags — as an opaque byte array.
     *
     * @param contextTagNumber the bracketing tag number
     * @return the raw inner bytes (between the brackets, exclusive)
     * @throws BacnetParseException if the tag is missing or mismatched, or the value is truncated
     */
    public byte[] readRawBracketedContent(final int contextTagNumber) {
        final Tag opening = readTag();
        if (!opening.opening() || opening.number() != contextTagNumber) {
            throw new BacnetParseException(
                    "Expected opening tag " + contextTagNumber + " but got " + opening);
        }
        // An absolute index into data, matching the copyOfRange below.
        final int contentStart = position;
        // Walk any balanced nested values up to (but not including) the matching closer.
        while (!peekTag().closing()) {
            skipValue();
        }
        // Excludes the closing tag, since position is still in front of it.
        final byte[] content = Arrays.copyOfRange(data, contentStart, position);
        final Tag closing = readTag();
        if (!closing.closing() || closing.number() != contextTagNumber) {
            throw new BacnetParseException(
                    "Expected closing tag " + contextTagNumber + " but got " + closing);
        }
        return content;
    }

    private void skip(final long length) {
        // The length comes from a tag and may exceed int range; comparing as long first keeps the
        // cast below from wrapping.
        if (length < 0 || length > remaining()) {
            throw new BacnetParseException(
                    "Invalid skip length " + length + " at position " + position
                            + " (remaining " + remaining() + ")");
        }
        final int intLength = (int) length; // bounded by remaining(), an int, above
        position += intLength;
    }

    private long readExtendedLength() {
        final int first = readUnsignedByte();
        if (first == LENGTH_2_BYTE_MARKER) {
            // e.g. 0xFE 0x01 0x2C gives a length of 300.
            return readUnsignedInt(2);
        }
        if (first == LENGTH_4_BYTE_MARKER) {
            return readUnsignedInt(4);
        }
        return first;
    }

    private void requireRemaining(final int count) {
        if (remaining() < count) {
            throw new BacnetParseException(
                    "Unexpected end of data: needed " + count + " byte(s) but only "
                            + remaining() + " remain at position " + position);
        }
    }
}
