package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;

/**
 * StatusFlags.
 *
 * <pre>{@code
 * StatusFlags ::= BIT STRING {
 *     in-alarm      (0),
 *     fault         (1),
 *     overridden    (2),
 *     out-of-service(3)
 * }
 * }</pre>
 *
 * <p>A convenience record for the standard 4-bit StatusFlags BIT STRING, with
 * bit 0 = {@code inAlarm}, bit 1 = {@code fault}, bit 2 = {@code overridden}, bit 3 = {@code
 * outOfService}. This record is sugar on top of a {@code BitString}; it does NOT change the wire
 * format.
 */
public record StatusFlags(boolean inAlarm, boolean fault, boolean overridden, boolean outOfService)
        implements Encodable {

    /** Decode a {@link BitString} (size 4) into a {@link StatusFlags}. */
    public static StatusFlags fromBitString(BitString bitString) {
        if (bitString == null) {
            throw new IllegalArgumentException("bitString cannot be null");
        }
        // Exactly 4 bits are accepted. A longer or shorter BIT STRING is rejected, not truncated
        // or padded.
        if (bitString.size() != 4) {
            throw new IllegalArgumentException(
                    "StatusFlags requires 4 bits, got " + bitString.size());
        }
        // Bit indexes map to record components in declaration order.
        return new StatusFlags(
                bitString.get(0), bitString.get(1), bitString.get(2), bitString.get(3));
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        asBitString().encode(buffer);
    }

    /** Encode as a context-tagged BIT STRING. */
    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        asBitString().encode(buffer, contextTagNumber);
    }

    /** Decode an application-tagged StatusFlags. */
    public static StatusFlags decode(DecodeBuffer buffer) {
        // Both decode paths go through fromBitString, so the 4-bit check also applies to data read
        // from the wire.
        return fromBitString(BitString.decode(buffer));
    }

    /** Decode a context-tagged StatusFlags. */
    public static StatusFlags decode(DecodeBuffer buffer, int contextTagNumber) {
        return fromBitString(BitString.decode(buffer, contextTagNumber));
    }

    /**
     * A new BitString is built on each call, with bit 0 first. For example, only fault set gives
     * {false, true, false, false}.
     */
    private BitString asBitString() {
        return new BitString(new boolean[] {inAlarm, fault, overridden, outOfService});
    }
}
