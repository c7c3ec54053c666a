package io.raldenia.edge.knx.cemi;

/**
 * KNX individual address {@code area.line.device}, e.g. {@code 1.1.250}.
 *
 * <p>The raw 16-bit form is {@code (area << 12) | (line << 8) | device}, so 1.1.250 is 0x11FA.
 *
 * @param area   area, 0..15
 * @param line   line, 0..15
 * @param device device, 0..255
 */
public record IndividualAddress(int area, int line, int device) {

    public IndividualAddress {
        // 0.0.0 is allowed: it stands for a client that has no address yet.
        if (area < 0 || area > 0x0F || line < 0 || line > 0x0F || device < 0 || device > 0xFF) {
            throw new IllegalArgumentException(
                    "individual address out of range: " + area + "." + line + "." + device);
        }
    }

    /** Builds the address from its raw 16-bit form; only the low 16 bits are read. */
    public static IndividualAddress fromRaw(final int raw16) {
        return new IndividualAddress((raw16 >>> 12) & 0x0F, (raw16 >>> 8) & 0x0F, raw16 & 0xFF);
    }

    /** Parses the dotted form {@code a.l.d}. */
    public static IndividualAddress parse(final String text) {
        final String[] parts = text.trim().split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("individual address must be area.line.device: " + text);
        }
        return new IndividualAddress(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]));
    }

    public int toRaw() {
        return (area << 12) | (line << 8) | device;
    }

    @Override
    public String toString() {
        return area + "." + line + "." + device;
    }
}
