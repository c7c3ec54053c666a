package io.raldenia.edge.knx.cemi;

/**
 * Application-layer service of a group frame, from the 4-bit APCI that spans the low two bits of
 * the TPCI octet and the high two bits of the APCI octet.
 */
public enum Apci {
    GROUP_VALUE_READ,
    GROUP_VALUE_RESPONSE,
    GROUP_VALUE_WRITE,
    /** Any other service; such frames still decode and reach subscribers. */
    OTHER;

    /** Maps the 4-bit APCI code: 0 read, 1 response, 2 write, anything else {@link #OTHER}. */
    static Apci fromCode(final int code) {
        return switch (code) {
            case 0 -> GROUP_VALUE_READ;
            case 1 -> GROUP_VALUE_RESPONSE;
            case 2 -> GROUP_VALUE_WRITE;
            default -> OTHER;
        };
    }
}
