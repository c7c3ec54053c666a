package io.raldenia.edge.bacnet.transport.mstp;

/**
 * Protocol constants for the BACnet MS/TP data-link layer (ASHRAE 135 Clause 9).
 *
 * <p>MS/TP frames begin with a two-octet preamble (always
 * {@code <55> <FF>}), followed by a fixed header carrying the frame type,
 * destination and source addresses, the length of the (optional) data field,
 * and a one-octet header CRC. Data-bearing frames append the data followed by
 * a two-octet data CRC, transmitted least significant octet first.
 */
public final class MstpConstants {

    /** First octet of every frame preamble. */
    public static final byte PREAMBLE1 = 0x55;

    /** Second octet of every frame preamble. */
    public static final byte PREAMBLE2 = (byte) 0xFF;

    /** Maximum number of octets in the data field of an MS/TP frame. */
    public static final int MAX_FRAME_DATA_LENGTH = 501;

    /** Global broadcast destination/source address. */
    public static final int BROADCAST_ADDRESS = 255;

    /** Default for Nmax_info_frames, the frames sent per token. */
    public static final int DEFAULT_MAX_INFO_FRAMES = 1;

    /** Highest manager station address polled. */
    public static final int MAX_MANAGER_ADDRESS = 127;

    /** Poll-for-manager pacing interval. */
    public static final int POLL_INTERVAL = 50;

    /** How many times a token pass is repeated without hearing a successor. */
    public static final int TOKEN_RETRY_COUNT = 1;

    /** Minimum number of received octets taken as bus activity. */
    public static final int MIN_OCTETS_FOR_ACTIVITY = 4;

    /** Frame-abort gap that returns the receiver to idle (Tframe_abort). */
    public static final int FRAME_ABORT_TIMEOUT_MILLIS = 100;

    /** Token silence after which a station re-seizes the token (Tno_token). */
    public static final int NO_TOKEN_TIMEOUT_MILLIS = 500;

    /** Token slot time (Tslot). */
    public static final int TOKEN_SLOT_MILLIS = 10;

    /** Reply delay (Treply_delay). */
    public static final int REPLY_DELAY_MILLIS = 250;

    /** Tusage_timeout: how long to wait for a station to answer a poll or token. */
    public static final int USAGE_TIMEOUT_MILLIS = 100;

    /** Reply timeout (Treply_timeout). */
    public static final int REPLY_TIMEOUT_MILLIS = 255;

    /**
     * Only static constants live here. Derived bound: the longest encoded frame is 2 preamble + 5
     * header + 1 header CRC + 501 data + 2 data CRC = 511 octets.
     */
    private MstpConstants() {
    }
}
