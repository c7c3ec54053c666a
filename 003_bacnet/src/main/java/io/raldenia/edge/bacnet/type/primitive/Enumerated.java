package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * Enumerated value, wrapping an unsigned quantity representing a value from a
 * standardized enumeration. Application tag number 9.
 *
 * <p>Stores the value as a non-negative {@code long}. On encode, emits the
 * minimum number of bytes needed to represent the value (1..8).
 *
 * @param value the enumerated value (must be non-negative)
 */
public record Enumerated(long value) implements Encodable {

    /** BACnet application tag number for Enumerated. */
    public static final int APPLICATION_TAG_NUMBER = 9;

    /** Maximum encoded payload byte length for a 64-bit enumerated. */
    private static final int MAX_ENCODED_BYTES = 8;

    /**
     * Compact constructor validating that {@code value} is non-negative.
     *
     * @throws IllegalArgumentException if {@code value} is negative
     */
    public Enumerated {
        // Negative values are rejected because the value is written and read as an unsigned
        // quantity.
        if (value < 0) {
            throw new IllegalArgumentException("Enumerated value must be non-negative, got " + value);
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The payload uses the fewest bytes that hold the value, and the tag's length field must
        // carry that same count. For example, 0 and 255 take 1 byte, 256 takes 2 and 65536 takes
        // 3.
        int byteCount = minimalByteCount(value);
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, byteCount);
        buffer.writeUnsignedInt(value, byteCount);
    }

    /**
     * Context-tagged form. The payload is identical to the application form; only the tag class
     * and the caller-chosen number differ.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        int byteCount = minimalByteCount(value);
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, byteCount);
        buffer.writeUnsignedInt(value, byteCount);
    }

    /**
     * Decodes an application-tagged Enumerated from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @return the decoded Enumerated
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is
     *         not an application Enumerated tag or the value length is zero or
     *         greater than 8 bytes
     */
    public static Enumerated decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    /**
     * Decodes a context-tagged Enumerated from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded Enumerated
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag
     *         does not match or the value length is zero or greater than 8 bytes
     */
    public static Enumerated decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static Enumerated readValue(final DecodeBuffer buffer, final Tag tag) {
        // A zero-length payload is rejected, and encode never writes one because 0 takes 1 byte.
        // More than 8 bytes cannot fit the long read below.
        if (tag.length() == 0 || tag.length() > MAX_ENCODED_BYTES) {
            throw new BacnetParseException(
                    "Enumerated value length must be 1-" + MAX_ENCODED_BYTES + " bytes, got " + tag.length());
        }
        return new Enumerated(buffer.readUnsignedInt((int) tag.length()));
    }

    private static void requireValidTag(final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        // Class, number and primitive form must all match, so a tag of another type or class fails
        // here before its payload is read.
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Enumerated tag (class=" + expectedClass + ", number=" + expectedNumber
                            + ") but got " + tag);
        }
    }

    private static int minimalByteCount(final long unsignedValue) {
        int byteCount = 1;
        // Uses >>> so the loop counts whole bytes and always ends. The result stays in [1, 8], and
        // 0 still yields 1.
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
