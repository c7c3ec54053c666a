package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * Unsigned integer up to 32 bits wide. Application tag number 2.
 */
public record Unsigned32(long value) implements Encodable {

    /** BACnet application tag number for Unsigned Integer. */
    public static final int APPLICATION_TAG_NUMBER = 2;

    private static final long MAX_VALUE = 0xFFFFFFFFL;

    private static final int MAX_ENCODED_BYTES = 8;

    public Unsigned32 {
        // Limits the value to [0, 4294967295], so encode writes at most 4 bytes even though the
        // field is a long.
        if (value < 0 || value > MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Unsigned32 value must be in [0, " + MAX_VALUE + "], got " + value);
        }
    }

    /**
     * Returns this value as a {@code long} (straight access to underlying field).
     *
     * @return this value
     */
    public long longValue() {
        return value;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The tag length and the payload size both use this one byteCount. For example, 0 takes 1
        // byte (00), 300 takes 2 (01 2C) and 4294967295 takes 4.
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
     * Decodes an application-tagged Unsigned32 from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @return the decoded Unsigned32
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is
     *         not an application Unsigned tag, length is zero or greater than 8,
     *         or the value exceeds the {@code [0, maxValue]} range
     */
    public static Unsigned32 decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    /**
     * Decodes a context-tagged Unsigned32 from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded Unsigned32
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag
     *         does not match, length is zero or greater than 8, or the value
     *         exceeds the {@code [0, maxValue]} range
     */
    public static Unsigned32 decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static Unsigned32 readValue(final DecodeBuffer buffer, final Tag tag) {
        if (tag.length() == 0 || tag.length() > MAX_ENCODED_BYTES) {
            // Lengths up to 8 are accepted, wider than encode ever writes, so leading zero bytes
            // are tolerated. For example, 00 00 00 00 2A decodes to 42.
            throw new BacnetParseException(
                    "Unsigned32 length must be 1-" + MAX_ENCODED_BYTES + " bytes, got " + tag.length());
        }
        long raw = buffer.readUnsignedInt((int) tag.length());
        // Rejects anything above 32 bits, such as the five bytes 01 00 00 00 00. raw < 0 only
        // arises from an 8-byte payload with the top bit set. Malformed input thus surfaces as
        // BacnetParseException before the constructor's IllegalArgumentException.
        if (raw < 0 || raw > MAX_VALUE) {
            throw new BacnetParseException("Unsigned32 value out of range: " + raw);
        }
        return new Unsigned32(raw);
    }

    private static void requireValidTag(final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        // A non-primitive tag fails even when class and number match. The application form expects
        // number 2, and the context form expects the caller's number.
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Unsigned32 tag (class=" + expectedClass
                            + ", number=" + expectedNumber
                            + ") but got " + tag);
        }
    }

    /**
     * Returns the minimum number of bytes needed to represent {@code unsignedValue}
     * as an unsigned integer (range {@code [1, 8]}). Values of zero occupy a
     * single zero byte.
     *
     * @param unsignedValue the value to measure
     * @return minimum byte count in {@code [1, 8]}
     */
    private static int minimalByteCount(final long unsignedValue) {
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
