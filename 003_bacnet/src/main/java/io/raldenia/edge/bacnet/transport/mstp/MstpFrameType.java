package io.raldenia.edge.bacnet.transport.mstp;

import java.util.Optional;

/**
 * The MS/TP frame types defined by ASHRAE 135 Clause 9.3.
 *
 * <p>Each frame type has a fixed one-octet identifier transmitted in the frame
 * header. Frame types in the range {@code 8}-{@code 127} are reserved and
 * {@code 128}-{@code 255} are available for vendor-proprietary use, so a wire
 * octet is represented as a primitive {@code int} rather than forced into this
 * enum; {@link #forId(int)} returns empty for identifiers that do not name a
 * standard frame type so the caller can still carry proprietary frames.
 */
public enum MstpFrameType {

    /** The BACnet MAC token, passed master-to-master to grant the right to transmit. */
    TOKEN(0x00),

    /** Request addressed to a specific station asking it to reply for master presence. */
    POLL_FOR_MANAGER(0x01),

    /** Indicates acceptance of the role of next token holder or the presence of a master. */
    REPLY_TO_POLL_FOR_MANAGER(0x02),

    /** A unicast request whose data requires a test-response. */
    TEST_REQUEST(0x03),

    /** The reply to a test-request. */
    TEST_RESPONSE(0x04),

    /** Unicast or broadcast containing data to be acted upon by the recipient(s). */
    BACNET_DATA_EXPECTING_REPLY(0x05),

    /** Unicast or broadcast containing data that requires no reply. */
    BACNET_DATA_NOT_EXPECTING_REPLY(0x06),

    /** Reply to a BACnet-Data-Expecting-Reply postponed until the token next arrives. */
    REPLY_POSTPONED(0x07);

    private final int id;

    MstpFrameType(final int id) {
        this.id = id;
    }

    /** Returns the one-octet frame type identifier carried in the frame header. */
    public int id() {
        return id;
    }

    /**
     * Looks up the standard frame type for a wire identifier.
     *
     * @param id the frame type octet ({@code 0x00}-{@code 0xFF})
     * @return the frame type, or empty if {@code id} is reserved or proprietary
     */
    public static Optional<MstpFrameType> forId(final int id) {
        // A linear scan over the eight constants; empty for 8-255 and for any value outside 0-255.
        for (final MstpFrameType type : values()) {
            if (type.id == id) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /** Reports whether this frame type is normally sent with a non-zero data field. */
    public boolean carriesData() {
        // True only for the two BACnet data types; every other type returns false.
        return this == BACNET_DATA_EXPECTING_REPLY || this == BACNET_DATA_NOT_EXPECTING_REPLY;
    }

    /** Reports whether this frame type obliges the recipient to answer promptly. */
    public boolean expectsReply() {
        // True only for TEST_REQUEST and BACNET_DATA_EXPECTING_REPLY.
        return this == BACNET_DATA_EXPECTING_REPLY || this == TEST_REQUEST;
    }
}
