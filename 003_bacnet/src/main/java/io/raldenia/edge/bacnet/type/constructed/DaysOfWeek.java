package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;

/**
 * A set of days of the week, encoded as a 7-bit bit string.
 *
 * <pre>
 * BACnetDaysOfWeek ::= BIT STRING {
 *     monday    (0),
 *     tuesday   (1),
 *     wednesday (2),
 *     thursday  (3),
 *     friday    (4),
 *     saturday  (5),
 *     sunday    (6)
 * }
 * </pre>
 *
 * @param monday    true if Monday is included
 * @param tuesday   true if Tuesday is included
 * @param wednesday true if Wednesday is included
 * @param thursday  true if Thursday is included
 * @param friday    true if Friday is included
 * @param saturday  true if Saturday is included
 * @param sunday    true if Sunday is included
 */
public record DaysOfWeek(
        boolean monday,
        boolean tuesday,
        boolean wednesday,
        boolean thursday,
        boolean friday,
        boolean saturday,
        boolean sunday
) implements Encodable {

    /**
     * Create a DaysOfWeek from a 7-bit BitString.
     *
     * @param bitString the 7-bit string representing days of the week
     * @return the DaysOfWeek
     */
    public static DaysOfWeek fromBitString(final BitString bitString) {
        if (bitString == null) {
            throw new IllegalArgumentException("bitString cannot be null");
        }
        // Exactly seven bits are required; any other length is rejected rather than truncated or
        // padded, so a decoded value with a different size fails here.
        if (bitString.size() != 7) {
            throw new IllegalArgumentException("DaysOfWeek requires 7 bits, got " + bitString.size());
        }
        // Bit position maps to day in record order: bit 0 is monday through bit 6 sunday, the same
        // order asBitString writes.
        return new DaysOfWeek(
                bitString.get(0),
                bitString.get(1),
                bitString.get(2),
                bitString.get(3),
                bitString.get(4),
                bitString.get(5),
                bitString.get(6)
        );
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        asBitString().encode(buffer);
    }

    /**
     * Encode this DaysOfWeek with the given context tag number.
     *
     * @param buffer           the buffer to write to
     * @param contextTagNumber the context tag number
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // Tag handling for the context-tagged form is left to BitString; this type only supplies
        // the seven bits.
        asBitString().encode(buffer, contextTagNumber);
    }

    /**
     * Decode a DaysOfWeek from the buffer (application-tagged).
     *
     * @param buffer the buffer to read from
     * @return the decoded DaysOfWeek
     */
    public static DaysOfWeek decode(final DecodeBuffer buffer) {
        // Decoding always passes through fromBitString, so a wire value of the wrong length throws
        // IllegalArgumentException instead of producing a partial set.
        return fromBitString(BitString.decode(buffer));
    }

    /**
     * Decode a DaysOfWeek from the buffer (context-tagged).
     *
     * @param buffer           the buffer to read from
     * @param contextTagNumber the expected context tag number
     * @return the decoded DaysOfWeek
     */
    public static DaysOfWeek decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return fromBitString(BitString.decode(buffer, contextTagNumber));
    }

    /**
     * Convert to a 7-bit BitString.
     */
    private BitString asBitString() {
        // Array order must mirror fromBitString so that encoding then decoding gives back an equal
        // value; for example only friday set gives bit 4 true and the rest false.
        boolean[] bits = new boolean[]{
                monday, tuesday, wednesday, thursday, friday, saturday, sunday
        };
        return new BitString(bits);
    }
}
