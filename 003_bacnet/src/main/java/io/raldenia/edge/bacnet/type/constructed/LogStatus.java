package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;

/**
 * BACnet {@code BACnetLogStatus} — a three-bit bit string describing log conditions.
 *
 * <p>Bit order:
 *
 * <pre>
 *  LOG_DISABLED = 0,
 *  BUFFER_PURGED = 1,
 *  LOG_INTERRUPTED = 2
 * </pre>
 */
public record LogStatus(
        /** Bit zero: logging is disabled. */
        boolean logDisabled,

        /** Bit one: the log buffer contents were purged. */
        boolean bufferPurged,

        /** Bit two: logging was interrupted. */
        boolean logInterrupted) implements Encodable {

    /**
     * Converts a bit string to this typed view.
     *
     * @param bitString exactly three bits, in BACnet bit order.
     * @return a typed view of the three bits.
     * @throws IllegalArgumentException when {@code bitString} is null or its size is not three.
     */
    public static LogStatus fromBitString(final BitString bitString) {
        if (bitString == null) {
            throw new IllegalArgumentException("bitString cannot be null");
        }
        // Exactly three bits are required. A longer string is rejected rather than truncated, even
        // if its extra bits are clear.
        if (bitString.size() != 3) {
            throw new IllegalArgumentException("LogStatus requires 3 bits, got " + bitString.size());
        }
        // The index order must match asBitString. For example, bits true, false, true set
        // logDisabled and logInterrupted and leave bufferPurged clear.
        return new LogStatus(bitString.get(0), bitString.get(1), bitString.get(2));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // This is the application-tagged form and pairs with decode(buffer). The context-tagged
        // overload pairs with decode(buffer, tag).
        asBitString().encode(buffer);
    }

    /** Encodes the status under an explicit context tag. */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        asBitString().encode(buffer, contextTagNumber);
    }

    /** Decodes one application-tagged bit string. */
    public static LogStatus decode(final DecodeBuffer buffer) {
        return fromBitString(BitString.decode(buffer));
    }

    /** Decodes one context-tagged bit string. */
    public static LogStatus decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return fromBitString(BitString.decode(buffer, contextTagNumber));
    }

    /** Packs this status into a three-bit bit string. */
    private BitString asBitString() {
        // This always yields three bits, so any status written here passes the size check in
        // fromBitString.
        return new BitString(new boolean[]{logDisabled, bufferPurged, logInterrupted});
    }
}
