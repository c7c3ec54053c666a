package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * A BACnet unsigned integer (application tag 2) constrained to 16 bits.
 * Encoding follows the same rules as {@link Unsigned32}; this record adds
 * range narrowing to surface out-of-range values early.
 *
 * @param value the unsigned integer value, validated to the 16-bit range [0, 65535]
 */
public record Unsigned16(long value) implements Encodable {

    /** BACnet application tag number for Unsigned Integer (shared with Unsigned32). */
    public static final int APPLICATION_TAG_NUMBER = Unsigned32.APPLICATION_TAG_NUMBER;

    private static final long MAX_VALUE = 0xFFFFL;

    private static final int MAX_ENCODED_BYTES = 8;

    public Unsigned16 {
        // Limits the value to [0, 65535], so encode writes at most 2 bytes and intValue() is
        // lossless.
        if (value < 0 || value > MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Unsigned16 value must be in [0, " + MAX_VALUE + "], got " + value);
        }
    }

    /**
     * Returns this value as an {@code int}. Safe for values within [0, 65535].
     *
     * @return this value as an {@code int}
     */
    public int intValue() {
        return (int) value;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Same byte count rule as Unsigned32, so both types produce identical payloads for the
        // same value. Only the constructor range differs.
        int byteCount = minimalByteCount(value);
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, byteCount);
        buffer.writeUnsignedInt(value, byteCount);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        int byteCount = minimalByteCount(value);
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, byteCount);
        buffer.writeUnsignedInt(value, byteCount);
    }

    /**
     * Decodes an application-tagged Unsigned16 from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @return the decoded Unsigned16
     */
    public static Unsigned16 decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    /**
     * Decodes a context-tagged Unsigned16 from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded Unsigned16
     */
    public static Unsigned16 decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static Unsigned16 readValue(final DecodeBuffer buffer, final Tag tag) {
        if (tag.length() == 0 || tag.length() > MAX_ENCODED_BYTES) {
            // Up to 8 bytes are accepted, so a payload padded with leading zero bytes, such as 00
            // 00 01 00, still decodes to 256.
            throw new BacnetParseException(
                    "Unsigned16 length must be 1-" + MAX_ENCODED_BYTES + " bytes, got " + tag.length());
        }
        long raw = buffer.readUnsignedInt((int) tag.length());
        // raw < 0 can only come from a full 8-byte payload with its top bit set. Checking here
        // reports bad wire data as BacnetParseException rather than letting the constructor throw
        // IllegalArgumentException.
        if (raw < 0 || raw > MAX_VALUE) {
            throw new BacnetParseException("Unsigned16 value out of range: " + raw);
        }
        return new Unsigned16(raw);
    }

    private static void requireValidTag(final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Unsigned16 tag (class=" + expectedClass
                            + ", number=" + expectedNumber
                            + ") but got " + tag);
        }
    }

    /**
     * Minimum number of bytes to represent {@code unsignedValue} as an
     * unsigned integer (range [1, 8]). Same algorithm as in {@link Unsigned32}.
     */
    private static int minimalByteCount(final long unsignedValue) {
        // Unsigned shifts count whole bytes, so 0 and 255 need 1 byte while 256 and 65535 need 2.
        int byteCount = 1;
        long remaining = unsignedValue >>> 8;
        while (remaining != 0) {
            byteCount++;
            remaining >>>= 8;
        }
        return byteCount;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
