package io.raldenia.edge.knx.cemi;

/**
 * KNX group address in its 3-level form {@code main/middle/sub}, e.g. {@code 1/2/1}.
 *
 * <p>The raw 16-bit form is {@code (main << 11) | (middle << 8) | sub}, so 1/1/1 is 0x0901.
 *
 * @param main   main group, 0..31
 * @param middle middle group, 0..7
 * @param sub    sub group, 0..255
 */
public record GroupAddress(int main, int middle, int sub) {

    public GroupAddress {
        if (main < 0 || main > 0x1F || middle < 0 || middle > 0x07 || sub < 0 || sub > 0xFF) {
            throw new IllegalArgumentException(
                    "group address out of range: " + main + "/" + middle + "/" + sub);
        }
    }

    /** Builds the address from its raw 16-bit form; only the low 16 bits are read. */
    static GroupAddress fromRaw(final int raw16) {
        return new GroupAddress((raw16 >>> 11) & 0x1F, (raw16 >>> 8) & 0x07, raw16 & 0xFF);
    }

    /** Parses the 3-level form {@code main/middle/sub}. */
    public static GroupAddress parse(final String text) {
        final String[] parts = text.trim().split("/");
        if (parts.length != 3) {
            throw new IllegalArgumentException("group address must be main/middle/sub: " + text);
        }
        return new GroupAddress(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]));
    }

    public int toRaw() {
        return (main << 11) | (middle << 8) | sub;
    }

    public String to3LevelString() {
        return main + "/" + middle + "/" + sub;
    }

    @Override
    public String toString() {
        return to3LevelString();
    }
}
