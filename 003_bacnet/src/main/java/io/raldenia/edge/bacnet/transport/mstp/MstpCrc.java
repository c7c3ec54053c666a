package io.raldenia.edge.bacnet.transport.mstp;

/**
 * Cyclic redundancy checks used by the BACnet MS/TP data-link layer
 * (ASHRAE 135 Annex G.1).
 *
 * <p>MS/TP protects its frame header with an 8-bit CRC and its data field with
 * a 16-bit CRC. Both are always computed over the <em>uncomplemented</em>
 * octets; the value transmitted on the wire is the one's complement of the
 * computed CRC, least significant octet first (for the two-octet data CRC).
 * On reception, a valid header CRC therefore checks to {@link
 * #HEADER_CHECK_VALUE} and a valid data CRC checks to {@link
 * #DATA_CHECK_VALUE}.
 *
 * <p>This class exposes both the one-shot helpers and stateful
 * {@link Header}/{@link Data} calculators. The stateful form is what the
 * frame-level codec uses on transmit and the frame-level decoder uses on
 * receive, so the CRC algorithm exists in exactly one place.
 *
 * @see MstpFrameCodec
 * @see MstpFrameDecoder
 */
public final class MstpCrc {

    /** Expected header CRC value when computed over a frame including its CRC octet. */
    public static final int HEADER_CHECK_VALUE = 0x55;

    /** Expected data CRC value when computed over a frame including its CRC octets. */
    public static final int DATA_CHECK_VALUE = 0xF0B8;

    private MstpCrc() {
        // stateless utility
    }

    /**
     * Updates the one-octet header CRC. The CRC must start at {@code 0xFF} at
     * the first header octet after the preamble.
     *
     * @param crc   current CRC value ({@code 0x00}-{@code 0xFF})
     * @param octet next header octet ({@code 0x00}-{@code 0xFF})
     * @return the updated CRC value
     */
    public static int updateHeader(final int crc, final int octet) {
        // Branch-free form of the bitwise header CRC recurrence.
        int value = (crc ^ octet) & 0xFF;
        // XORs the octet with its seven left shifts; the result can reach bit 14, and only bit 8
        // is used again below. Example: crc 0xFF and octet 0x00 give 0xFF here, which spreads to
        // 0x5555.
        value = value ^ value << 1 ^ value << 2 ^ value << 3 ^ value << 4
                ^ value << 5 ^ value << 6 ^ value << 7;
        // Keeps bits 1-7 and replaces bit 0 with bit 8. Continuing the example: 0x54 with bit 8
        // (1) folded in gives 0x55.
        return ((value & 0xFE) ^ (value >> 8 & 0x01)) & 0xFF;
    }

    /**
     * Produces the one's complement of a header CRC for transmission.
     *
     * @param crc the CRC computed over the header octets
     * @return the octet to put on the wire
     */
    public static int encodeHeaderCrc(final int crc) {
        // Masked because ~ on an int also sets the upper 24 bits; for example, 0x55 becomes 0xAA.
        return ~crc & 0xFF;
    }

    /** Reports whether a received header-plus-CRC block checks out. */
    public static boolean isHeaderCrcValid(final int crcWithTransmittedOctet) {
        // Only the low octet is compared, so extra high bits in the argument do not affect the
        // result.
        return (crcWithTransmittedOctet & 0xFF) == HEADER_CHECK_VALUE;
    }

    /**
     * Updates the two-octet data CRC one data octet at a time, using
     * bit-reversed CCITT arithmetic. The CRC must start at {@code 0xFFFF} at
     * the first data octet.
     *
     * @param crc   current CRC value ({@code 0x0000}-{@code 0xFFFF})
     * @param octet next data octet ({@code 0x00}-{@code 0xFF})
     * @return the updated CRC value
     */
    public static int updateData(final int crc, final int octet) {
        // Branch-free form of the bit-reversed CCITT recurrence.
        final int low = (crc & 0xFF ^ octet & 0xFF) & 0xFF;
        // Worked value: crc 0xFFFF and octet 0x00 give low 0xFF, and the terms reduce to 0x0F87.
        // The crc >> 8 term expects crc already within 16 bits.
        final int value = crc >> 8
                ^ low << 8
                ^ low << 3
                ^ low << 12
                ^ low >> 4
                ^ (low & 0x0F)
                ^ (low & 0x0F) << 7;
        // low << 12 reaches bit 19; the mask drops everything above bit 15.
        return value & 0xFFFF;
    }

    /**
     * Produces the one's complement of a data CRC for transmission.
     *
     * @param crc the CRC computed over the data octets
     * @return the value whose low octet is transmitted first
     */
    public static int encodeDataCrc(final int crc) {
        // The caller sends the low octet of this value first, then the high octet.
        return ~crc & 0xFFFF;
    }

    /** Reports whether a received data-plus-CRC block checks out. */
    public static boolean isDataCrcValid(final int crcWithTransmittedOctets) {
        return (crcWithTransmittedOctets & 0xFFFF) == DATA_CHECK_VALUE;
    }

    /**
     * Stateful calculator for the one-octet header CRC. Update it with each
     * header octet in order, then read {@link #value()} (uncomplemented) or
     * {@link #encoded()} (ready to transmit) or {@link #isValid()} (verify a
     * received value that included its CRC octet).
     */
    public static final class Header {

        /**
         * Starts at the required initial value, so a new instance needs no reset() before its
         * first update.
         */
        private int value = 0xFF;

        /** Resets to the initial value at the start of the frame header. */
        public void reset() {
            value = 0xFF;
        }

        /** Folds the next header octet into the CRC. */
        public void update(final int octet) {
            // Masking lets callers pass a sign-extended byte directly.
            value = updateHeader(value, octet & 0xFF);
        }

        /** Returns the uncomplemented CRC over all octets accumulated so far. */
        public int value() {
            return value & 0xFF;
        }

        /** Returns the one's-complemented CRC, ready to transmit. */
        public int encoded() {
            return encodeHeaderCrc(value);
        }

        /**
         * Reports whether the octets accumulated so far — including a fully
         * received CRC octet — form a valid header block.
         */
        public boolean isValid() {
            // Meaningful only after the received CRC octet itself has been passed to update().
            return isHeaderCrcValid(value);
        }
    }

    /**
     * Stateful calculator for the two-octet data CRC. Update it with each data
     * octet in order, then read {@link #value()} (uncomplemented) or {@link
     * #encoded()} (ready to transmit) or {@link #isValid()} (verify a received
     * value that included both CRC octets).
     */
    public static final class Data {

        /**
         * Starts at the required initial value, so a new instance needs no reset() before its
         * first update.
         */
        private int value = 0xFFFF;

        /** Resets to the initial value at the start of the data field. */
        public void reset() {
            value = 0xFFFF;
        }

        /** Folds the next data octet into the CRC. */
        public void update(final int octet) {
            value = updateData(value, octet & 0xFF);
        }

        /** Returns the uncomplemented CRC over all octets accumulated so far. */
        public int value() {
            return value & 0xFFFF;
        }

        /** Returns the one's-complemented CRC, whose low octet is sent first. */
        public int encoded() {
            return encodeDataCrc(value);
        }

        /**
         * Reports whether the octets accumulated so far — including fully
         * received CRC octets — form a valid data block.
         */
        public boolean isValid() {
            // Meaningful only after both received CRC octets have been passed to update(), low
            // octet first.
            return isDataCrcValid(value);
        }
    }
}
