package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * Signed integer up to 64 bits wide, encoded as a two's-complement value in
 * the minimum number of bytes needed to represent the value. Application tag
 * number 3.
 *
 * @param value the signed integer value to encode
 */
public record SignedInteger(long value) implements Encodable {

    /** BACnet application tag number for Signed Integer. */
    public static final int APPLICATION_TAG_NUMBER = 3;

    /** Maximum encoded payload byte length for a 64-bit integer. */
    private static final int MAX_ENCODED_BYTES = 8;

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The count comes from the two's-complement width, not the magnitude. 127 takes 1 byte,
        // but 128 takes 2 because 0x80 alone reads back as -128; -128 takes 1.
        int byteCount = minimalByteCount(value);
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, byteCount);
        // The value is passed unmodified. byteCount was chosen so that its low byteCount bytes,
        // sign-extended, give back the value.
        buffer.writeUnsignedInt(value, byteCount);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        int byteCount = minimalByteCount(value);
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, byteCount);
        buffer.writeUnsignedInt(value, byteCount);
    }

    /**
     * Decodes an application-tagged Signed Integer from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @return the decoded SignedInteger
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is
     *         not an application Signed Integer tag or the value length is zero
     *         or greater than 8 bytes
     */
    public static SignedInteger decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    /**
     * Decodes a context-tagged Signed Integer from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded SignedInteger
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag
     *         does not match or the value length is zero or greater than 8 bytes
     */
    public static SignedInteger decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static SignedInteger readValue(final DecodeBuffer buffer, final Tag tag) {
        // Lengths of 1 to 8 are accepted, so a payload with redundant leading sign bytes still
        // decodes.
        if (tag.length() == 0 || tag.length() > MAX_ENCODED_BYTES) {
            throw new BacnetParseException(
                    "Signed value length must be 1-" + MAX_ENCODED_BYTES + " bytes, got " + tag.length());
        }
        int byteCount = (int) tag.length();
        long value = buffer.readUnsignedInt(byteCount);
        int unusedBits = (MAX_ENCODED_BYTES - byteCount) * 8;
        // Shifting the payload to the top of the long and back with the arithmetic >> copies its
        // high bit down. With one byte, 0xFF gives -1 and 0x7F gives 127. With 8 bytes the shift
        // is 0 and the bits are taken as they are.
        value = (value << unusedBits) >> unusedBits;
        return new SignedInteger(value);
    }

    private static void requireValidTag(final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Signed tag (class=" + expectedClass + ", number=" + expectedNumber
                            + ") but got " + tag);
        }
    }

    /**
     * Returns the minimum number of bytes needed to represent {@code value} as
     * a two's-complement signed integer, checked by sign-extending the
     * truncated value and comparing it with the original.
     */
    private static int minimalByteCount(final long value) {
        // The loop stops at 7 and falls back to 8, since every long fits in 8 bytes.
        // Long.MIN_VALUE and Long.MAX_VALUE both need all 8.
        for (int byteCount = 1; byteCount < MAX_ENCODED_BYTES; byteCount++) {
            int unusedBits = (MAX_ENCODED_BYTES - byteCount) * 8;
            long reconstructed = (value << unusedBits) >> unusedBits;
            if (reconstructed == value) {
                return byteCount;
            }
        }
        return MAX_ENCODED_BYTES;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
