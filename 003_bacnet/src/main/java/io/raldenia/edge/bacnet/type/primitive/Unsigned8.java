package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * Immutable Unsigned8: 8-bit unsigned INTEGER.
 *
 * <p>Backed by a {@code long} in [0, 255].
 *
 * <p>This is a restricted form of {@link UnsignedInteger} with range validation
 * enforced at construction time. The wire encoding is identical — minimal
 * big-endian bytes in an application- or context-tagged TLV.
 */
public record Unsigned8(long value) implements Encodable {

    public static final int APPLICATION_TAG_NUMBER = 2;

    private static final long MAX_VALUE = 0xFF;
    private static final int MAX_ENCODED_BYTES = 8;

    /**
     * Range is [0, 255].
     */
    public Unsigned8 {
        if (value < 0 || value > MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Unsigned8 value must be in [0, 255], got " + value);
        }
    }

    /** Returns this value as an {@code int}. Safe because the range is [0, 255]. */
    public int intValue() {
        return (int) value;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Always 1 for the allowed range, because value >>> 8 is 0.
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
     * Decodes an Unsigned8 from an application-tagged buffer.
     *
     * @param buffer source decode buffer positioned at the application tag byte
     * @return decoded {@link Unsigned8}
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is invalid
     *         or the decoded value is outside [0, 255]
     */
    public static Unsigned8 decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    public static Unsigned8 decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static Unsigned8 readValue(final DecodeBuffer buffer, final Tag tag) {
        // Any length from 1 to 8 bytes is accepted, so a padded form such as 00 00 05 decodes to 5
        // if the value fits.
        if (tag.length() == 0 || tag.length() > MAX_ENCODED_BYTES) {
            throw new BacnetParseException(
                    "Unsigned8 length must be 1-8 bytes, got " + tag.length());
        }
        long raw = buffer.readUnsignedInt((int) tag.length());
        // Out-of-range wire values are reported as BacnetParseException here rather than as the
        // constructor's IllegalArgumentException.
        if (raw < 0 || raw > MAX_VALUE) {
            throw new BacnetParseException(
                    "Unsigned8 value out of range: " + raw);
        }
        return new Unsigned8(raw);
    }

    private static void requireValidTag(
            final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        if (!tag.isPrimitive()
                || tag.tagClass() != expectedClass
                || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Unsigned8 tag (class=" + expectedClass
                    + ", number=" + expectedNumber + ") but got " + tag);
        }
    }

    /**
     * Counts bytes by shifting out 8 bits at a time, with a minimum of 1. For example, 0 gives 1
     * and 0x1FF gives 2.
     */
    private static int minimalByteCount(final long unsignedValue) {
        int byteCount = 1;
        long remaining = unsignedValue >>> 8;
        while (remaining != 0L) {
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
