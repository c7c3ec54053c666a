/*
 * Computes 16-bit CRCs using a 256-entry lookup table built once per instance from the polynomial
 * and the bit order, so each input byte costs one table lookup. compute handles a single array
 * range. Accumulator carries the running register across several update calls and applies xorOut
 * only when value is read. Instances come only from the preset constants or from of.
 */
package io.raldenia.edge.common.crc;

public final class Crc16 {

    /**
     * CRC-16/MODBUS — polynomial 0x8005 (reflected 0xA001), init 0xFFFF, no xorOut,
     * reflected.
     */
    public static final Crc16 MODBUS = new Crc16("MODBUS", 0x8005, 0xFFFF, true, 0x0000);

    /**
     * CRC-16/CCITT-FALSE — polynomial 0x1021, init 0xFFFF, no xorOut, not reflected.
     */
    public static final Crc16 CCITT_FALSE = new Crc16("CCITT-FALSE", 0x1021, 0xFFFF, false, 0x0000);

    /**
     * CRC-16/X-25 — polynomial 0x1021, init 0xFFFF, xorOut 0xFFFF, reflected.
     */
    public static final Crc16 X25 = new Crc16("X25", 0x1021, 0xFFFF, true, 0xFFFF);

    private final String name;
    /**
     * Entry i holds the register change for input byte i, precomputed so that update avoids an
     * eight-step bit loop per byte.
     */
    private final int[] table;
    private final int initialValue;
    private final boolean reflected;
    private final int xorOut;

    private Crc16(final String name, final int polynomial, final int initialValue,
                  final boolean reflected, final int xorOut) {
        this.name = name;
        // Inputs are masked to 16 bits, so wider arguments keep only their low half.
        this.initialValue = initialValue & 0xFFFF;
        this.reflected = reflected;
        this.xorOut = xorOut & 0xFFFF;
        this.table = buildTable(polynomial & 0xFFFF, reflected);
    }

    public static Crc16 of(final String name, final int polynomial, final int initialValue,
                           final boolean reflected, final int xorOut) {
        return new Crc16(name, polynomial, initialValue, reflected, xorOut);
    }

    public int compute(final byte[] data) {
        return compute(data, 0, data.length);
    }

    public int compute(final byte[] data, final int offset, final int length) {
        int crc = initialValue;
        for (int i = offset; i < offset + length; i++) {
            crc = update(crc, data[i]);
        }
        // xorOut is applied once, at the end. With an xorOut of zero, the result is the raw
        // register.
        return (crc ^ xorOut) & 0xFFFF;
    }

    /**
     * Accumulate several segments, emitting the final xorOut only once on
     * {@link Accumulator#value()}.
     */
    public Accumulator newAccumulator() {
        return new Accumulator();
    }

    public String name() {
        return name;
    }

    private int update(final int crc, final int b) {
        if (reflected) {
            // A reflected register shifts right and mixes the input into its low byte. The b &
            // 0xFF mask strips sign extension, so the byte 0x80 indexes slot 128 rather than a
            // negative slot.
            return (crc >>> 8) ^ table[(crc ^ (b & 0xFF)) & 0xFF];
        }
        // A non-reflected register shifts left, drops bits above 16 and mixes the input into its
        // high byte.
        return ((crc << 8) & 0xFFFF) ^ table[((crc >>> 8) ^ (b & 0xFF)) & 0xFF];
    }

    private static int[] buildTable(final int polynomial, final boolean reflected) {
        final int[] table = new int[256];
        if (reflected) {
            // Reflected tables use the bit-reversed polynomial and shift right, testing bit 0 at
            // each step.
            final int reversed = reverse16(polynomial);
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int bit = 0; bit < 8; bit++) {
                    c = (c & 1) != 0 ? (c >>> 1) ^ reversed : c >>> 1;
                }
                table[i] = c;
            }
        } else {
            for (int i = 0; i < 256; i++) {
                // Each byte starts in the top 8 bits of the register and is shifted out through
                // bit 15, with the polynomial XORed in whenever a 1 leaves.
                int c = i << 8;
                for (int bit = 0; bit < 8; bit++) {
                    c = (c & 0x8000) != 0 ? ((c << 1) & 0xFFFF) ^ polynomial : (c << 1) & 0xFFFF;
                }
                table[i] = c;
            }
        }
        return table;
    }

    private static int reverse16(final int value) {
        int result = 0;
        for (int i = 0; i < 16; i++) {
            // Bit i moves to bit 15 - i, so 0x8005, with bits 15, 2 and 0 set, becomes bits 0, 13
            // and 15, which is 0xA001.
            if ((value & (1 << i)) != 0) {
                result |= 1 << (15 - i);
            }
        }
        return result;
    }

    /**
     * This inner class reads the outer instance's table, initialValue and xorOut. Each accumulator
     * keeps its own register, so several accumulators from one Crc16 do not affect each other.
     */
    public final class Accumulator {

        private int crc = initialValue;

        public void update(final int b) {
            crc = Crc16.this.update(crc, b);
        }

        public void update(final byte[] data, final int offset, final int length) {
            for (int i = offset; i < offset + length; i++) {
                crc = Crc16.this.update(crc, data[i]);
            }
        }

        public int value() {
            return (crc ^ xorOut) & 0xFFFF;
        }

        public int rawValue() {
            // Returns the register without xorOut applied; for presets whose xorOut is 0 this
            // equals value.
            return crc & 0xFFFF;
        }

        /**
         * Restores the starting register so the accumulator can be reused for a new message.
         */
        public void reset() {
            crc = initialValue;
        }
    }
}
