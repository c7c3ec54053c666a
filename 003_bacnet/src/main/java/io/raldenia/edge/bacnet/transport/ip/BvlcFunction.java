package io.raldenia.edge.bacnet.transport.ip;

/**
 * The BACnet/IP BVLL {@code BVLC Function} codes that this implementation handles.
 */
public enum BvlcFunction {
    // Result and broadcast distribution table
    BVLC_RESULT(0x00),
    WRITE_BROADCAST_DISTRIBUTION_TABLE(0x01),
    READ_BROADCAST_DISTRIBUTION_TABLE(0x02),
    READ_BROADCAST_DISTRIBUTION_TABLE_ACK(0x03),

    // Forwarded NPDU
    FORWARDED_NPDU(0x04),

    // Foreign device communication
    REGISTER_FOREIGN_DEVICE(0x05),
    READ_FOREIGN_DEVICE_TABLE(0x06),
    READ_FOREIGN_DEVICE_TABLE_ACK(0x07),
    DELETE_FOREIGN_DEVICE_TABLE_ENTRY(0x08),
    DISTRIBUTE_BROADCAST_TO_NETWORK(0x09),

    // Plain NPDU carriers
    ORIGINAL_UNICAST_NPDU(0x0A),
    ORIGINAL_BROADCAST_NPDU(0x0B),

    /** {@code Secure-BVLL}. */
    SECURE_BVLL(0x0C);

    private final int code;

    BvlcFunction(final int code) {
        this.code = code;
    }

    /** The one-octet {@code BVLC Function} value identifying this function on the wire. */
    public int code() {
        return code;
    }

    /**
     * Resolves a {@code BVLC Function} code to its {@link BvlcFunction}.
     *
     * @throws IllegalArgumentException if {@code code} is not a function this implementation handles
     */
    public static BvlcFunction fromCode(final int code) {
        for (BvlcFunction function : values()) {
            if (function.code == code) {
                return function;
            }
        }
        throw new IllegalArgumentException(
                "Unknown or unsupported BVLC function code: " + code); //$NON-NLS-1$
    }
}
