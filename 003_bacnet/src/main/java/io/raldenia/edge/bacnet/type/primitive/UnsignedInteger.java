package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * Immutable Unsigned Integer: a primitive BACnet type (tag number 2, APPLICATION class).
 *
 * <p>Backed internally by a {@code long}; only non-negative values [0, 2^63-1] are
 * accepted.
 *
 * <p>Non-contextual use: {@link #encode(EncodeBuffer)} / {@link #decode(DecodeBuffer)}
 * always write/expect application-class tag number 2. Contextual variants are provided
 * via the overloaded {@link #encode(EncodeBuffer, int)} /
 * {@link #decode(DecodeBuffer, int)} pair.
 *
 * @param value the unsigned integer value
 */
public record UnsignedInteger(long value) implements Encodable {

    /** Fixed application tag number for BACnet Unsigned Integer. */
    public static final int APPLICATION_TAG_NUMBER = 2;

    /** Maximum encoded data length in bytes. */
    private static final int MAX_ENCODED_BYTES = 8;

    /**
     * Canonical constructor — validates that {@code value} is non-negative.
     *
     * @param value must be &ge; 0
     * @throws IllegalArgumentException if {@code value} is negative
     */
    public UnsignedInteger {
        // Only negatives are rejected, so the usable range is [0, 2^63-1]. A 64-bit value with the
        // top bit set cannot be held.
        if (value < 0) {
            throw new IllegalArgumentException(
                    "UnsignedInteger value must be non-negative, got " + value);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Encoding — non-contextual
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Encodes this value as an application-class tagged TLV.
     *
     * <p>Length is the minimal number of bytes needed to hold the unsigned value
     * (leading zero bytes are omitted).
     *
     * @param buffer the target buffer
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // Between 1 and 8 bytes. For example, 0 needs 1 byte, 0x1234 needs 2, and Long.MAX_VALUE
        // needs 8.
        int byteCount = minimalByteCount(value);
        // The tag goes out first and carries the content length, so it must use the same byteCount
        // as the bytes written after it.
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, byteCount);
        buffer.writeUnsignedInt(value, byteCount);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Encoding — contextual
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Encodes this value as a context-specific tagged TLV with the supplied tag number.
     *
     * @param buffer           the target buffer
     * @param contextTagNumber the context tag number
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        int byteCount = minimalByteCount(value);
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, byteCount);
        buffer.writeUnsignedInt(value, byteCount);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Decoding — non-contextual
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Decodes an UnsignedInteger from an application-tagged buffer.
     *
     * @param buffer source decode buffer positioned at the application tag byte
     * @return decoded {@link UnsignedInteger}
     * @throws BacnetParseException if the tag is not application-class tag 2 or
     *                              if the declared length is not 1-8 bytes
     */
    public static UnsignedInteger decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Decoding — contextual
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Decodes an UnsignedInteger from a context-specific tagged buffer.
     *
     * @param buffer           source decode buffer positioned at the context tag byte
     * @param contextTagNumber the expected context tag number
     * @return decoded {@link UnsignedInteger}
     * @throws BacnetParseException if the tag class/number mismatches or the length is not 1-8
     */
    public static UnsignedInteger decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Private helpers
    // ──────────────────────────────────────────────────────────────────────────

    private static UnsignedInteger readValue(final DecodeBuffer buffer, final Tag tag) {
        // Zero length is rejected, and so is anything over 8 bytes, since a long holds at most 8.
        // This also keeps the int cast below in range.
        if (tag.length() == 0 || tag.length() > MAX_ENCODED_BYTES) {
            throw new BacnetParseException(
                    "Unsigned value length must be 1-8 bytes, got " + tag.length());
        }
        // Leading zero bytes are accepted. If the result is negative, the constructor throws
        // IllegalArgumentException, not BacnetParseException.
        long v = buffer.readUnsignedInt((int) tag.length());
        return new UnsignedInteger(v);
    }

    private static void requireValidTag(
            final Tag tag,
            final TagClass expectedClass,
            final int expectedNumber) {
        // Constructed tags are rejected as well as a wrong class or number.
        if (!tag.isPrimitive()
                || tag.tagClass() != expectedClass
                || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Unsigned tag (class=" + expectedClass
                    + ", number=" + expectedNumber + ") but got " + tag);
        }
    }

    /**
     * Returns the minimal number of bytes needed to represent {@code unsignedValue} as
     * an unsigned big-endian byte sequence (at least one byte, even for zero).
     */
    private static int minimalByteCount(final long unsignedValue) {
        // Count bytes by shifting out one byte at a time.
        int byteCount = 1;
        // An unsigned shift is used so that the loop always ends, even for a bit pattern with the
        // top bit set. For example, 256 leaves 1 after the first shift and gives 2 bytes.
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
