package io.raldenia.edge.bacnet.apdu;

/**
 * The BACnet APDU types, carried in the high nibble of the first APDU octet.
 */
public enum PduType {
    CONFIRMED_REQUEST(0),
    UNCONFIRMED_REQUEST(1),
    SIMPLE_ACK(2),
    COMPLEX_ACK(3),
    SEGMENT_ACK(4),
    ERROR(5),
    REJECT(6),
    ABORT(7);

    private final int code;

    PduType(final int code) {
        this.code = code;
    }

    /** The 4-bit type code. */
    public int code() {
        return code;
    }

    /**
     * Resolves a type code to its {@link PduType}.
     *
     * @throws IllegalArgumentException if {@code code} is not a BACnet PDU type
     */
    public static PduType fromCode(final int code) {
        for (PduType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown PDU type code: " + code); //$NON-NLS-1$
    }
}
