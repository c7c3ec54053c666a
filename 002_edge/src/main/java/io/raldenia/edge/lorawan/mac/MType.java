package io.raldenia.edge.lorawan.mac;

import io.raldenia.edge.common.codec.CodecException;

/**
 * LoRaWAN Message Type (MType 3-bit field from MHDR).
 *
 * <p>Values 0x00–0x07.
 */
public enum MType {

    /** 0x00 – Uplink: Join-Request from an end device to the network server. */
    JOIN_REQUEST(0x00),

    /** 0x01 – Downlink: Join-Accept from the network server to the end device. */
    JOIN_ACCEPT(0x01),

    /** 0x02 – Uplink: unconfirmed data up (no ACK expected). */
    UNCONFIRMED_DATA_UP(0x02),

    /** 0x03 – Downlink: unconfirmed data down. */
    UNCONFIRMED_DATA_DOWN(0x03),

    /** 0x04 – Uplink: confirmed data up (ACK expected). */
    CONFIRMED_DATA_UP(0x04),

    /** 0x05 – Downlink: confirmed data down (ACK required). */
    CONFIRMED_DATA_DOWN(0x05),

    /** 0x06 – Uplink: Rejoin-Request. */
    REJOIN_REQUEST(0x06),

    /** 0x07 – Proprietary. */
    PROPRIETARY(0x07);

    private final int code;

    MType(final int code) {
        this.code = code;
    }

    /** Returns the 3-bit wire code. */
    public int code() {
        return code;
    }

    /** Returns true for any data frame (up or down, confirmed or unconfirmed). */
    public boolean isDataFrame() {
        // Join, rejoin and proprietary types are not data frames.
        return this == UNCONFIRMED_DATA_UP
            || this == UNCONFIRMED_DATA_DOWN
            || this == CONFIRMED_DATA_UP
            || this == CONFIRMED_DATA_DOWN;
    }

    /** Returns true for uplink data frame types. */
    public boolean isUplink() {
        // Only data uplinks count. JOIN_REQUEST and REJOIN_REQUEST return false here.
        return this == UNCONFIRMED_DATA_UP || this == CONFIRMED_DATA_UP;
    }

    /** Parse from the 3-bit code. */
    public static MType fromCode(final int code) {
        // This is a linear scan over eight values. Any code outside 0..7 throws CodecException.
        for (final var t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        throw new CodecException("Invalid LoRaWAN MType code: " + code);
    }
}
