package io.raldenia.edge.lorawan.mac;

import io.raldenia.edge.common.codec.CodecException;

import java.util.Objects;

/**
 * LoRaWAN Master Header (MHDR) — single byte:
 *
 * <pre>
 *   bits [7:5] = MType   (3 bits: 0x00–0x07)
 *   bits [4:2] = RFU     (reserved, must be 0)
 *   bits [1:0] = Major   (must be 0 for LoRaWAN R1)
 * </pre>
 */
public record Mhdr(
    /** Message type in bits [7:5]. */
    MType mType,

    /**
     * Major version in bits [1:0]. {@link #fromByte(int)} accepts only
     * {@link #MAJOR_LORAWAN_R1}.
     */
    int major
) {
    /** LoRaWAN R1 major version identifier. */
    public static final int MAJOR_LORAWAN_R1 = 0b00;

    /** Validates the message type and the 2-bit major version. */
    public Mhdr {
        Objects.requireNonNull(mType, "mType must not be null");
        // Only the 2-bit range is checked here. Majors 1 to 3 can be constructed even though
        // fromByte rejects them.
        if (major < 0 || major > 0x03) {
            throw new IllegalArgumentException("major must be in [0, 3]: " + major);
        }
    }

    /** Returns the single-byte MHDR encoding. */
    public int toByte() {
        // The RFU bits are always written as zero. For example, CONFIRMED_DATA_UP (code 4) with
        // major 0 gives 0x80.
        return ((mType.code() & 0x07) << 5)
            | (major & 0x03);
    }

    /** Parses the single-byte MHDR. */
    public static Mhdr fromByte(final int rawByte) {
        // RFU is checked before major. For example, 0x44 fails on RFU bits 001 before its MType is
        // read.
        final int rfu = (rawByte >>> 2) & 0x07;
        if (rfu != 0) {
            throw new CodecException(
                "Non-zero RFU bits in LoRaWAN MHDR: 0x" + Integer.toHexString(rawByte & 0xFF));
        }
        final int major = rawByte & 0x03;
        if (major != MAJOR_LORAWAN_R1) {
            throw new CodecException("Unsupported LoRaWAN major version: " + major);
        }
        // Three masked bits are always in 0..7, so fromCode cannot throw here.
        final var type = MType.fromCode((rawByte >>> 5) & 0x07);
        return new Mhdr(type, major);
    }
}
