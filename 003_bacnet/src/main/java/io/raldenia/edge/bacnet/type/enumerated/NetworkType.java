/*
 * Names the network kinds carried as an enumerated primitive and converts between them and their
 * numbers. The constants are registered in BY_NUMBER during class initialization, which is why the
 * map is declared first. Numbers 0 to 7 and 9 to 11 are registered, while 8 is left out. valueOf
 * returns the registered constant or a new unnamed instance. The decode overloads feed the number
 * read by Enumerated.decode into valueOf, and the encode overloads write it back through
 * Enumerated.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkType implements Encodable, EnumeratedValue {

    private static final Map<Integer, NetworkType> BY_NUMBER = new ConcurrentHashMap<>();

    public static final NetworkType ETHERNET = register(0, "ethernet");
    public static final NetworkType ARCNET = register(1, "arcnet");
    public static final NetworkType MSTP = register(2, "mstp");
    public static final NetworkType PTP = register(3, "ptp");
    public static final NetworkType LONTALK = register(4, "lontalk");
    public static final NetworkType IPV4 = register(5, "ipv4");
    public static final NetworkType ZIGBEE = register(6, "zigbee");
    public static final NetworkType VIRTUAL = register(7, "virtual");
    /**
     * Numbering jumps from 7 to 9, so valueOf(8) yields an unregistered instance whose name is
     * unnamed-value-8.
     */
    public static final NetworkType IPV6 = register(9, "ipv6");
    public static final NetworkType SERIAL = register(10, "serial");
    public static final NetworkType SECURE_CONNECT = register(11, "secure-connect");

    private final int number;
    private final String bacnetName;

    private NetworkType(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static NetworkType register(final int number, final String bacnetName) {
        final NetworkType value = new NetworkType(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Example: valueOf(5) returns IPV4, while valueOf(12) returns a new object named
     * unnamed-value-12 that is not added to the map.
     */
    public static NetworkType valueOf(final int number) {
        final NetworkType known = BY_NUMBER.get(number);
        return known != null ? known : new NetworkType(number, "unnamed-value-" + number);
    }

    @Override
    public int number() {
        return number;
    }

    @Override
    public String bacnetName() {
        return bacnetName;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        new Enumerated(number).encode(buffer);
    }

    /**
     * The context-tag overload passes the tag straight to Enumerated, and the matching decode
     * overload must be given the same tag.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static NetworkType decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static NetworkType decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
