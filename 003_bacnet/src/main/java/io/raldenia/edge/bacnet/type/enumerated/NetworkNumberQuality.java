/*
 * Maps the numbers of an open enumerated set to named singleton values and back, for both encoding
 * and decoding. The four constants are built and indexed in BY_NUMBER as the class initializes.
 * valueOf turns a received number into its constant, or into a fresh unregistered instance when
 * the number is outside the set. The decode methods read an Enumerated from the buffer and route
 * its value through valueOf, while the encode methods wrap the stored number in a new Enumerated.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkNumberQuality implements Encodable, EnumeratedValue {

    /**
     * Declared above the constants because static initializers run in textual order; placed below
     * them, register would find this map still null and fail with a NullPointerException.
     */
    private static final Map<Integer, NetworkNumberQuality> BY_NUMBER = new ConcurrentHashMap<>();

    public static final NetworkNumberQuality UNKNOWN = register(0, "unknown");
    public static final NetworkNumberQuality LEARNED = register(1, "learned");
    public static final NetworkNumberQuality LEARNED_CONFIGURED = register(2, "learned-configured");
    public static final NetworkNumberQuality CONFIGURED = register(3, "configured");

    private final int number;
    private final String bacnetName;

    private NetworkNumberQuality(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static NetworkNumberQuality register(final int number, final String bacnetName) {
        final NetworkNumberQuality value = new NetworkNumberQuality(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Example: valueOf(2) returns the LEARNED_CONFIGURED singleton, while valueOf(7) builds a new
     * object named unnamed-value-7 that is never stored, so two calls with 7 return distinct
     * objects.
     */
    public static NetworkNumberQuality valueOf(final int number) {
        final NetworkNumberQuality known = BY_NUMBER.get(number);
        return known != null ? known : new NetworkNumberQuality(number, "unnamed-value-" + number);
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

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static NetworkNumberQuality decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /**
     * The tag number must match the one used when encoding, as in encode(buffer,
     * contextTagNumber).
     */
    public static NetworkNumberQuality decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
