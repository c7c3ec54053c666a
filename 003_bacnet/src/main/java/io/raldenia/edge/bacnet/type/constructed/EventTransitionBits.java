/*
 * Stores the three event-transition flags and converts them to and from a three-bit BitString,
 * either bare or under a context tag. Both forms go through one shared pair of private helpers.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;

/**
 * {@code BACnetEventTransitionBits} — the three per-transition bits
 * ({@code TO-OFFNORMAL} / {@code TO-FAULT} / {@code TO-NORMAL}), semantically a
 * 3-bit Boolean array.
 *
 * <p>Wire contract: encoded as a {@link BitString} of exactly 3 bits, in that order.</p>
 */
public record EventTransitionBits(
    boolean toOffNormal,
    boolean toFault,
    boolean toNormal
) implements Encodable {

    private static final int BIT_COUNT = 3;

    @Override
    public void encode(final EncodeBuffer buffer) {
        toBitString().encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        toBitString().encode(buffer, contextTagNumber);
    }

    public static EventTransitionBits decode(final DecodeBuffer buffer) {
        return fromBitString(BitString.decode(buffer));
    }

    public static EventTransitionBits decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return fromBitString(BitString.decode(buffer, contextTagNumber));
    }

    /**
     * Bit 0 is toOffNormal, bit 1 is toFault and bit 2 is toNormal. fromBitString reads the same
     * positions back, so the two methods must change together.
     */
    private BitString toBitString() {
        return new BitString(new boolean[] {toOffNormal, toFault, toNormal});
    }

    private static EventTransitionBits fromBitString(final BitString bitString) {
        // Any other length is rejected rather than padded or truncated. For example, a decoded
        // 2-bit string throws IllegalArgumentException ending in "got 2".
        if (bitString.size() != BIT_COUNT) {
            throw new IllegalArgumentException(
                "EventTransitionBits requires exactly " + BIT_COUNT + " bits, got " + bitString.size());
        }
        return new EventTransitionBits(bitString.get(0), bitString.get(1), bitString.get(2));
    }
}
