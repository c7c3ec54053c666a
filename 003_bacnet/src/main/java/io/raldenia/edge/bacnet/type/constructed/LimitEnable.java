package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;

/**
 * LimitEnable — {@code BIT STRING {low-limit-enable, high-limit-enable}}.
 *
 * <p>BACnet delivers this as a 2-bit BIT STRING (bit0=low, bit1=high).
 * {@link #fromBitString} interprets a {@link BitString} into named limits, and
 * {@link #encode} writes them back as a BIT STRING.
 */
public record LimitEnable(boolean lowLimitEnable, boolean highLimitEnable) implements Encodable {

    /** Decodes a 2-bit BIT STRING as the limit-enable flags. Throws if not exactly 2 bits. */
    public static LimitEnable fromBitString(final BitString bitString) {
        if (bitString == null) {
            throw new IllegalArgumentException("bitString cannot be null");
        }
        // Exactly two bits are required. A longer or shorter string, for example three bits, is
        // rejected rather than truncated or padded.
        if (bitString.size() != 2) {
            throw new IllegalArgumentException("LimitEnable requires 2 bits, got " + bitString.size());
        }
        // Bit 0 is the low limit and bit 1 is the high limit.
        return new LimitEnable(bitString.get(0), bitString.get(1));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        asBitString().encode(buffer);
    }

    /** Encodes as a context-tagged BIT STRING (used as a field inside a constructed type). */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        asBitString().encode(buffer, contextTagNumber);
    }

    /** Decodes an untagged 2-bit BIT STRING. */
    public static LimitEnable decode(final DecodeBuffer buffer) {
        // The bit count is checked only after the BIT STRING has been fully read.
        return fromBitString(BitString.decode(buffer));
    }

    /** Decodes a context-tagged BIT STRING (used as a field inside a constructed type). */
    public static LimitEnable decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return fromBitString(BitString.decode(buffer, contextTagNumber));
    }

    private BitString asBitString() {
        // The array order fixes the bit positions. Swapping the two entries would swap the flags
        // on the wire and break the round trip with fromBitString.
        return new BitString(new boolean[]{lowLimitEnable, highLimitEnable});
    }
}
