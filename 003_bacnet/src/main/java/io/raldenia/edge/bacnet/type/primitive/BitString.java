package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

import java.util.Arrays;

/**
 * A BACnet Bit String. Carried as a sequence of bits packed into whole octets, with the number of
 * unused bits in the final octet given by a leading "unused bits" octet. The bits are exposed as a
 * {@code boolean[]}; packing and unpacking with the unused-bit count are handled internally.
 *
 * <p><b>Bit order.</b> Bit 0 of the bit vector is the leftmost, most-significant bit of the
 * <em>first</em> content octet; each following octet continues from its most-significant bit. The
 * unused bits in the final octet are the rightmost (least-significant) positions of that octet.
 */
public final class BitString implements Encodable {

    /** Application tag number of the Bit String data type. */
    public static final int APPLICATION_TAG_NUMBER = 8;

    /** The number of bits in an octet. */
    private static final int BITS_PER_BYTE = 8;

    /** Every bit string begins with an unused-bits octet. */
    private static final int UNUSED_BITS_BYTE_LENGTH = 1;

    /** The bits the string is made up of, with index 0 leftmost. */
    private final boolean[] bits;

    /**
     * Creates a Bit String from an ordered array of bits.
     *
     * @param bits the bits, with index 0 the leftmost / most-significant bit of the first octet
     */
    public BitString(boolean[] bits) {
        // The array is copied so later changes to the caller's array cannot alter this value or
        // its hash code. A null array throws NullPointerException.
        this.bits = bits.clone();
    }

    /** Returns the number of bits in this string. */
    public int size() {
        return bits.length;
    }

    /**
     * Returns the bit at the given index.
     *
     * @param index zero-based bit index, 0 being the leftmost bit of the first octet
     */
    public boolean get(int index) {
        // An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
        return bits[index];
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        byte[] packedOctets = pack();
        // The declared length counts the unused-bits octet plus the packed octets, so 10 bits give
        // 1 + 2 = 3.
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, UNUSED_BITS_BYTE_LENGTH + packedOctets.length);
        // The unused-bits octet must come before the data, because decoders read it first.
        buffer.writeByte(unusedBitCount());
        buffer.writeBytes(packedOctets);
    }

    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        byte[] packedOctets = pack();
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, UNUSED_BITS_BYTE_LENGTH + packedOctets.length);
        buffer.writeByte(unusedBitCount());
        buffer.writeBytes(packedOctets);
    }

    /** Decodes an application-tagged Bit String. */
    public static BitString decode(DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readValue(buffer, tag);
    }

    /** Decodes a context-tagged Bit String. */
    public static BitString decode(DecodeBuffer buffer, int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readValue(buffer, tag);
    }

    private static BitString readValue(DecodeBuffer buffer, Tag tag) {
        // A zero length is rejected before reading, since the unused-bits octet is required even
        // for an empty bit string.
        if (tag.length() < UNUSED_BITS_BYTE_LENGTH) {
            throw new BacnetParseException(
                    "Bit String value must have at least the unused-bits byte, got length " + tag.length());
        }
        int unusedBitCount = buffer.readUnsignedByte();
        byte[] packedOctets = buffer.readBytes((int) tag.length() - UNUSED_BITS_BYTE_LENGTH);
        // Counts of 8 or more are rejected, as is a non-zero count with no data octets. An empty
        // bit string is therefore length 1 with count 0.
        if (unusedBitCount < 0
                || unusedBitCount >= BITS_PER_BYTE
                || (packedOctets.length == 0 && unusedBitCount != 0)) {
            throw new BacnetParseException(
                    "Invalid unused-bits count " + unusedBitCount + " for " + packedOctets.length + " octet(s)");
        }
        // Two octets with 6 unused bits give 16 - 6 = 10 bits. Padding bits are skipped whatever
        // their value.
        int bitCount = packedOctets.length * BITS_PER_BYTE - unusedBitCount;
        boolean[] bits = new boolean[bitCount];
        for (int index = 0; index < bitCount; index++) {
            int octet = index / BITS_PER_BYTE;
            int bitFromMsb = index % BITS_PER_BYTE;
            // Bit index 9 reads octet 1 with mask 0x80 >>> 1 = 0x40.
            bits[index] = (packedOctets[octet] & (0x80 >>> bitFromMsb)) != 0;
        }
        return new BitString(bits);
    }

    /**
     * There is no length check here because the length varies; readValue enforces the minimum.
     */
    private static void requireValidTag(Tag tag, TagClass expectedClass, int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Bit String tag (class=" + expectedClass + ", number=" + expectedNumber + ") but got " + tag);
        }
    }

    /** The number of unused (padding) bits in the final packed octet; always in 0-7. */
    private int unusedBitCount() {
        // This is the padding needed to fill the last octet: 10 bits leave remainder 2, so 6 bits
        // are unused.
        int remainder = bits.length % BITS_PER_BYTE;
        int unused = (bits.length == 0) ? 0 : BITS_PER_BYTE - remainder;
        // An exact multiple of 8 yields 8 above, which is folded to 0, so 16 bits need no padding.
        return unused == BITS_PER_BYTE ? 0 : unused;
    }

    /** Packs the bit vector into octets, bit 0 (leftmost) into the most-significant bit of byte 0. */
    private byte[] pack() {
        // Ceiling division: 10 bits need 2 octets, and 0 bits need none.
        int octetCount = (bits.length + BITS_PER_BYTE - 1) / BITS_PER_BYTE;
        byte[] octets = new byte[octetCount];
        for (int index = 0; index < bits.length; index++) {
            if (bits[index]) {
                int octet = index / BITS_PER_BYTE;
                int bitFromMsb = index % BITS_PER_BYTE;
                // Unset bits and padding stay zero, so re-encoding a decoded string clears any
                // padding bits it arrived with.
                octets[octet] |= (byte) (0x80 >>> bitFromMsb);
            }
        }
        return octets;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality is by bit content, matching hashCode. Bit strings of different lengths are
        // never equal.
        return other instanceof BitString that && Arrays.equals(bits, that.bits);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bits);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("BitString[");
        for (boolean bit : bits) {
            builder.append(bit ? '1' : '0');
        }
        return builder.append(']').toString();
    }
}
