/*
 * Converts between integer MS/TP station numbers and the one-octet MAC form used in BACnet
 * addresses. Writing keeps only the low 8 bits, e.g. 300 becomes 44. Reading rejects any MAC that
 * is not exactly one byte and returns 0–255.
 */
package io.raldenia.edge.bacnet.transport.mstp;

import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

public final class MstpNetworkUtils {

    public static final int MAC_LENGTH = 1;
    /**
     * Network number used by the single-argument toAddress.
     */
    private static final int LOCAL_NETWORK = 0;

    private MstpNetworkUtils() {}

    public static OctetString toOctetString(final int station) {
        return new OctetString(new byte[] {(byte) station});
    }

    public static Address toAddress(final int station) {
        return new Address(LOCAL_NETWORK, toOctetString(station));
    }

    public static Address toAddress(final int networkNumber, final int station) {
        return new Address(networkNumber, toOctetString(station));
    }

    /**
     * Masking keeps the value unsigned: byte 0xFE yields 254, not -2.
     */
    public static int getStation(final OctetString mac) {
        byte[] b = mac.bytes();
        if (b.length != MAC_LENGTH) {
            throw new IllegalArgumentException(
                    "Not an MS/TP MAC: expected 1 byte, got " + b.length);
        }
        return b[0] & 0xFF;
    }

    public static String toStationString(final OctetString mac) {
        return Integer.toString(getStation(mac));
    }
}
