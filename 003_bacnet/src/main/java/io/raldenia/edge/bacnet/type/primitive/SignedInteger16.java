package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * A BACnet signed integer (application tag 3) constrained to 16 bits on value
 * range validation. Encoding follows the same rules as {@link SignedInteger};
 * this record adds range narrowing to surface out-of-range values early.
 *
 * @param value the signed integer value, validated to the 16-bit two's-complement range
 */
public record SignedInteger16(long value) implements Encodable {

    /** BACnet application tag number for Signed Integer (shared with SignedInteger). */
    public static final int APPLICATION_TAG_NUMBER = SignedInteger.APPLICATION_TAG_NUMBER;

    private static final long MIN_VALUE = Short.MIN_VALUE;
    private static final long MAX_VALUE = Short.MAX_VALUE;

    private static final int MAX_ENCODED_BYTES = 8;

    public SignedInteger16 {
        // Rejects anything outside [-32768, 32767], so encode writes at most 2 bytes and
        // intValue() never truncates.
        if (value < MIN_VALUE || value > MAX_VALUE) {
            throw new IllegalArgumentException(
                    "SignedInteger16 value must be in [" + MIN_VALUE + ", " + MAX_VALUE + "], got " + value);
        }
    }

    /**
     * Returns this value as an {@code int}. Safe for values within SignedInteger16 range.
     *
     * @return this value as an {@code int}
     */
    public int intValue() {
        // The constructor's range check makes this cast lossless.
        return (int) value;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Values in range need at most 2 bytes: 127 takes 1, while 128 and -129 take 2.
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
     * Decodes an application-tagged SignedInteger16 from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @return the decoded SignedInteger16
     */
    public static SignedInteger16 decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    /**
     * Decodes a context-tagged SignedInteger16 from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded SignedInteger16
     */
    public static SignedInteger16 decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static SignedInteger16 readValue(final DecodeBuffer buffer, final Tag tag) {
        // The limit is 8 bytes, not 2, so a longer payload with redundant sign bytes is still
        // accepted. For example, the four bytes FF FF FF 80 decode to -128.
        if (tag.length() == 0 || tag.length() > MAX_ENCODED_BYTES) {
            throw new BacnetParseException(
                    "SignedInteger16 length must be 1-" + MAX_ENCODED_BYTES + " bytes, got " + tag.length());
        }
        int byteCount = (int) tag.length();
        long raw = buffer.readUnsignedInt(byteCount);
        // Sign-extend raw to 64-bit by treating the high bit of the encoded bytes as the sign
        int unusedBits = (MAX_ENCODED_BYTES - byteCount) * 8;
        // This must run before the range test, otherwise a single 0xFF byte would read as 255
        // instead of -1.
        raw = (raw << unusedBits) >> unusedBits;
        // Now validate the signed value is within Signed16 range
        if (raw < MIN_VALUE || raw > MAX_VALUE) {
            throw new BacnetParseException("SignedInteger16 value out of range: " + raw);
        }
        return new SignedInteger16(raw);
    }

    private static void requireValidTag(final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected SignedInteger16 tag (class=" + expectedClass
                            + ", number=" + expectedNumber
                            + ") but got " + tag);
        }
    }

    /**
     * Minimum number of bytes to represent {@code value} as a two's-complement signed
     * integer (range [1, 8]). Same algorithm as in {@link SignedInteger}.
     */
    private static int minimalByteCount(final long value) {
        for (int byteCount = 1; byteCount < MAX_ENCODED_BYTES; byteCount++) {
            int unusedBits = (MAX_ENCODED_BYTES - byteCount) * 8;
            long reconstructed = (value << unusedBits) >> unusedBits;
            if (reconstructed == value) {
                return byteCount;
            }
        }
        return MAX_ENCODED_BYTES; // 8 bytes always represents a Long fully
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
