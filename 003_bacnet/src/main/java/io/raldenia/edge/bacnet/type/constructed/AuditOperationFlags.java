package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BitString;

/**
 * BACnet {@code BACnetAuditOperationFlags}: a named view over sixteen positional bit
 * flags, encoded as a {@link BitString}.
 */
public record AuditOperationFlags(
        /** Bit 0 — read. */
        boolean read,
        /** Bit 1 — write. */
        boolean write,
        /** Bit 2 — create. */
        boolean create,
        /** Bit 3 — delete. */
        boolean delete,
        /** Bit 4 - life-safety. */
        boolean lifeSafety,
        /** Bit 5 — acknowledge-alarm. */
        boolean acknowledgeAlarm,
        /** Bit 6 — device-disable-comm. */
        boolean deviceDisableComm,
        /** Bit 7 — device-enable-comm. */
        boolean deviceEnableComm,
        /** Bit 8 — device-reset. */
        boolean deviceReset,
        /** Bit 9 — device-backup. */
        boolean deviceBackup,
        /** Bit 10 — device-restore. */
        boolean deviceRestore,
        /** Bit 11 — subscription. */
        boolean subscription,
        /** Bit 12 — notification. */
        boolean notification,
        /** Bit 13 — auditing-failure. */
        boolean auditingFailure,
        /** Bit 14 — network-changes. */
        boolean networkChanges,
        /** Bit 15 — general. */
        boolean general)
        implements Encodable {

    /** The fixed bit-field width: sixteen audit-operation flags. */
    public static final int BIT_COUNT = 16;

    /**
     * Pulls the 16 bits out of a {@link BitString} by position.
     *
     * @param bitString a 16-bit {@link BitString}
     * @return the positional {@link AuditOperationFlags}
     * @throws IllegalArgumentException if {@code bitString} is null or is not 16 bits
     */
    public static AuditOperationFlags fromBitString(final BitString bitString) {
        // Null is rejected here with IllegalArgumentException rather than left to fail on first
        // use.
        if (bitString == null) {
            throw new IllegalArgumentException("bitString cannot be null");
        }
        // The length must be exactly 16. Shorter or longer strings are rejected rather than padded
        // or truncated.
        if (bitString.size() != BIT_COUNT) {
            throw new IllegalArgumentException("AuditOperationFlags requires " + BIT_COUNT
                    + " bits, got " + bitString.size());
        }
        // Record component order is the bit position: bit 0 is read and bit 15 is general.
        return new AuditOperationFlags(
                bitString.get(0), bitString.get(1), bitString.get(2), bitString.get(3),
                bitString.get(4), bitString.get(5), bitString.get(6), bitString.get(7),
                bitString.get(8), bitString.get(9), bitString.get(10), bitString.get(11),
                bitString.get(12), bitString.get(13), bitString.get(14), bitString.get(15));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        asBitString().encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        asBitString().encode(buffer, contextTagNumber);
    }

    /**
     * A decoded string that is not 16 bits fails in fromBitString with IllegalArgumentException.
     */
    public static AuditOperationFlags decode(final DecodeBuffer buffer) {
        return fromBitString(BitString.decode(buffer));
    }

    public static AuditOperationFlags decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return fromBitString(BitString.decode(buffer, contextTagNumber));
    }

    /**
     * The array order matches fromBitString. This always yields 16 bits, so
     * fromBitString(asBitString()) returns equal flags.
     */
    private BitString asBitString() {
        return new BitString(new boolean[] {read, write, create, delete, lifeSafety,
                acknowledgeAlarm, deviceDisableComm, deviceEnableComm, deviceReset,
                deviceBackup, deviceRestore, subscription, notification, auditingFailure,
                networkChanges, general});
    }
}
