package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * IEEE-754 single-precision REAL, encoded as 4 bytes carrying the IEEE-754
 * bit pattern. Application tag number 4.
 *
 * <p>NaN is carried faithfully: {@link Float#floatToIntBits(float)} canonicalizes
 * all NaNs to a single bit pattern, and {@link Float#intBitsToFloat(int)} round-
 * trips that bit pattern.
 *
 * @param value the float value to encode
 */
public record Real(float value) implements Encodable {

    /** BACnet application tag number for Real. */
    public static final int APPLICATION_TAG_NUMBER = 4;

    /** Fixed encoded payload length of a Real, in bytes. */
    private static final int ENCODED_LENGTH = 4;

    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, ENCODED_LENGTH);
        // toUnsignedLong stops a set sign bit from widening into a negative long, so the long
        // carries exactly the 32-bit pattern. For example, -1.0f is 0xBF800000 and becomes
        // 3,212,836,864.
        buffer.writeUnsignedInt(Integer.toUnsignedLong(Float.floatToIntBits(value)), ENCODED_LENGTH);
    }

    /**
     * Same 4-byte payload as the application form; only the tag class and number differ.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, ENCODED_LENGTH);
        buffer.writeUnsignedInt(Integer.toUnsignedLong(Float.floatToIntBits(value)), ENCODED_LENGTH);
    }

    /**
     * Decodes an application-tagged Real from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @return the decoded Real
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is
     *         not an application Real tag or the length is not 4
     */
    public static Real decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        // The int cast takes back the low 32 bits, restoring the sign bit that the unsigned read
        // returned as part of a positive long.
        return new Real(Float.intBitsToFloat((int) buffer.readUnsignedInt(ENCODED_LENGTH)));
    }

    /**
     * Decodes a context-tagged Real from {@code buffer}.
     *
     * @param buffer the source buffer, positioned at the opening tag
     * @param contextTagNumber the expected context tag number
     * @return the decoded Real
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag
     *         does not match or the length is not 4
     */
    public static Real decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return new Real(Float.intBitsToFloat((int) buffer.readUnsignedInt(ENCODED_LENGTH)));
    }

    private static void requireValidTag(final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Real tag (class=" + expectedClass + ", number=" + expectedNumber
                            + ") but got " + tag);
        }
        // The length must be exactly 4, so shorter or longer payloads are rejected before any bits
        // are reinterpreted.
        if (tag.length() != ENCODED_LENGTH) {
            throw new BacnetParseException(
                    "Real value must have length " + ENCODED_LENGTH + ", got " + tag.length());
        }
    }

    @Override
    public String toString() {
        // Uses Float.toString, so NaN and the infinities print as "NaN", "Infinity" and
        // "-Infinity".
        return Float.toString(value);
    }
}
