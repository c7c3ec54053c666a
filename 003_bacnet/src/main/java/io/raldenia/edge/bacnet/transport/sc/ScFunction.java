package io.raldenia.edge.bacnet.transport.sc;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * BVLC-SC function codes.
 *
 * <p>BACnet SC defines 13 function codes in the range 0x00-0x0C (0-12). These map to the
 * {@code function} octet at the start of the SC BVLC header:
 *
 * <pre>
 *   | Function (1) | Control (1) | Message-ID (2) | Virtual addrs ... | Options ... | Payload |
 * </pre>
 *
 * <p>Function-specific payloads (after the variable addressing / option blocks) are carried in
 * the {@link ScMessage#payload()} bytes and may be decoded via {@link ScPayloadAdvertisement}
 * or {@link ScPayloadAddressResolutionAck}.
 *
 * @see ScMessage
 */
public enum ScFunction {

    BVLC_RESULT(0x00, "BVLC-Result"),
    ENCAPSULATED_NPDU(0x01, "Encapsulated-NPDU"),
    ADDRESS_RESOLUTION(0x02, "Address-Resolution"),
    ADDRESS_RESOLUTION_ACK(0x03, "Address-Resolution-ACK"),
    ADVERTISEMENT(0x04, "Advertisement"),
    ADVERTISEMENT_SOLICITATION(0x05, "Advertisement-Solicitation"),
    CONNECT_REQUEST(0x06, "Connect-Request"),
    CONNECT_ACCEPT(0x07, "Connect-Accept"),
    DISCONNECT_REQUEST(0x08, "Disconnect-Request"),
    DISCONNECT_ACK(0x09, "Disconnect-ACK"),
    HEARTBEAT_REQUEST(0x0A, "Heartbeat-Request"),
    HEARTBEAT_ACK(0x0B, "Heartbeat-ACK"),
    PROPRIETARY_MESSAGE(0x0C, "Proprietary-Message");

    /** Maximum defined function code (inclusive). */
    public static final int MAX_FUNCTION = 0x0C;

    private final int id;
    private final String label;

    /**
     * Filled in a static block rather than the constructor: enum constants are built before this
     * static field is initialised, so putting from the constructor would hit a null map.
     */
    private static final Map<Integer, ScFunction> BY_ID = new HashMap<>();
    static {
        for (final ScFunction f : values()) {
            BY_ID.put(f.id, f);
        }
    }

    ScFunction(final int id, final String label) {
        this.id = id;
        this.label = label;
    }

    /** Zero-based function code byte. */
    public int id() {
        return id;
    }

    /** Human-readable label. */
    public String label() {
        return label;
    }

    /**
     * Any id without a constant, including values above MAX_FUNCTION or negative ones, yields
     * empty rather than throwing; the raw byte stays available via ScMessage.function().
     */
    public static Optional<ScFunction> forId(final int id) {
        return Optional.ofNullable(BY_ID.get(id));
    }
}
