package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Immutable Unsigned64: 64-bit unsigned INTEGER (0 to 18446744073709551615).
 *
 * <p>Backed by {@link BigInteger} since Java has no unsigned 64-bit primitive.
 * The constructor validates the range [0, 2⁶⁴-1].
 *
 * <p>Non-contextual: {@link #encode(EncodeBuffer)} / {@link #decode(DecodeBuffer)}
 * use application tag 2. Contextual variants are provided by
 * {@link #encode(EncodeBuffer, int)} / {@link #decode(DecodeBuffer, int)}.
 */
public record Unsigned64(BigInteger value) implements Encodable {

    public static final int APPLICATION_TAG_NUMBER = 2;

    /**
     * Upper bound checked by the constructor. At this value bitLength() is 64, so no in-range
     * value needs more than 8 bytes.
     */
    private static final BigInteger MAX_VALUE = new BigInteger("18446744073709551615");    // 2^64 - 1
    private static final BigInteger TWO_POW_64 = BigInteger.ONE.shiftLeft(64);

    private static final int MAX_ENCODED_BYTES = 8;

    public Unsigned64 {
        // A null value fails here with NullPointerException before the range is checked. Negative
        // values and values above 2^64-1 are rejected.
        if (value.signum() < 0 || value.compareTo(MAX_VALUE) > 0) {
            throw new IllegalArgumentException(
                    "Unsigned64 value must be in [0, 2^64-1], got " + value);
        }
    }

    /**
     * BigInteger.longValue keeps only the low 64 bits, so values above Long.MAX_VALUE come back
     * negative. For example, 2^64-1 returns -1.
     */
    public long longValue() {
        return value.longValue();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Between 1 and 8 bytes for any in-range value. The tag length must equal the number of
        // bytes written next.
        int byteCount = minimalByteCount(value);
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, byteCount);
        writeBigInteger(value, byteCount, buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        int byteCount = minimalByteCount(value);
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, byteCount);
        writeBigInteger(value, byteCount, buffer);
    }

    /**
     * Decodes an Unsigned64 from an application-tagged buffer.
     *
     * @param buffer source decode buffer positioned at the application tag byte
     * @return decoded {@link Unsigned64}
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if the tag is invalid
     */
    public static Unsigned64 decode(final DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    public static Unsigned64 decode(final DecodeBuffer buffer, final int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static Unsigned64 readValue(final DecodeBuffer buffer, final Tag tag) {
        // Zero-length and over-8-byte contents are rejected before any bytes are consumed, so the
        // int cast below cannot overflow.
        if (tag.length() == 0 || tag.length() > MAX_ENCODED_BYTES) {
            throw new BacnetParseException(
                    "Unsigned64 length must be 1-8 bytes, got " + tag.length());
        }
        byte[] bytes = buffer.readBytes((int) tag.length());
        // Signum 1 reads the bytes as an unsigned magnitude, so FF x8 gives 2^64-1, not -1.
        // Leading zero bytes are accepted, so non-minimal encodings still decode.
        return new Unsigned64(new BigInteger(1, bytes));
    }

    private static void requireValidTag(
            final Tag tag, final TagClass expectedClass, final int expectedNumber) {
        // Constructed tags are rejected as well as a wrong class or number.
        if (!tag.isPrimitive()
                || tag.tagClass() != expectedClass
                || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Unsigned64 tag (class=" + expectedClass
                    + ", number=" + expectedNumber + ") but got " + tag);
        }
    }

    /**
     * The result is ceil(bitLength / 8) with a minimum of 1. For example, 255 has bitLength 8 and
     * needs 1 byte; 256 has bitLength 9 and needs 2.
     */
    private static int minimalByteCount(final BigInteger unsignedValue) {
        if (unsignedValue.signum() == 0) {
            return 1;
        }
        // bitLength of a non-negative BigInteger excludes the sign bit.
        return Math.min((unsignedValue.bitLength() + 7) / 8, MAX_ENCODED_BYTES);
    }

    /**
     * Writes the low {@code byteCount} bytes of {@code unsignedValue} to {@code buffer}.
     * Handles the BigInteger sign-extension byte that {@link BigInteger#toByteArray()}
     * may add when the value's bit-length is an exact multiple of 8.
     */
    private static void writeBigInteger(
            final BigInteger unsignedValue, final int byteCount, final EncodeBuffer buffer) {
        // toByteArray is two's complement. For example, 128 gives {00, 80} and 2^64-1 gives 00
        // followed by FF x8. Dropping the leading bytes keeps exactly byteCount bytes; if there
        // are too few, they are left-padded with zeros.
        byte[] bytes = unsignedValue.toByteArray();
        // toByteArray may include a leading 0x00 sign byte for values where
        // bit-length % 8 == 0 (i.e. the top byte has MSB set). Strip it if
        // we only want byteCount bytes.
        if (bytes.length > byteCount) {
            int start = bytes.length - byteCount;
            bytes = Arrays.copyOfRange(bytes, start, start + byteCount);
        } else if (bytes.length < byteCount) {
            byte[] padded = new byte[byteCount];
            System.arraycopy(bytes, 0, padded, byteCount - bytes.length, bytes.length);
            bytes = padded;
        }
        buffer.writeBytes(bytes);
    }

    @Override
    public String toString() {
        // Decimal form of the magnitude, with no sign or suffix.
        return value.toString();
    }
}
