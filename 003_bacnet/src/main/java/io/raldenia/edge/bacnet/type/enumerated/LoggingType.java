/*
 * Covers the logging types polled, cov and triggered, codes 0 to 2, converting them between
 * constants and BACnet enumerated encodings. register fills BY_NUMBER at class initialization.
 * valueOf and decode read the map, and encode writes only the stored number through Enumerated.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetLoggingType enumeration. */
public final class LoggingType implements Encodable, EnumeratedValue {

    /**
     * Kept above the constants because register puts entries into it while they initialize. A null
     * map at that point would make class initialization fail.
     */
    private static final Map<Integer, LoggingType> BY_NUMBER = new ConcurrentHashMap<>();

    public static final LoggingType POLLED =
        register(0, "polled");
    public static final LoggingType COV =
        register(1, "cov");
    public static final LoggingType TRIGGERED =
        register(2, "triggered");

    private final int number;
    private final String bacnetName;

    private LoggingType(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static LoggingType register(final int number, final String bacnetName) {
        final LoggingType value = new LoggingType(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static LoggingType valueOf(final int number) {
        final LoggingType known = BY_NUMBER.get(number);
        // Codes above 2, for example 3, give a fresh unnamed-value-3 object on each call, and
        // nothing is added to the map.
        return known != null ? known : new LoggingType(number, "unnamed-value-" + number);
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
        // Writes the number with the caller's context tag number, instead of the untagged form
        // above.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static LoggingType decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LoggingType decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Two instances are equal whenever their numbers match, regardless of name, so hashCode
        // uses the number as well.
        return other instanceof LoggingType && ((LoggingType) other).number == number;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // Returns the name, so output shows polled, cov, triggered or the generated name.
        return bacnetName;
    }
}
