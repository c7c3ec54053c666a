/*
 * Defines the two time range specifiers, 0 for specified and 1 for always, as singletons with
 * lookup by number. register creates each constant and records it. valueOf and the decode methods
 * resolve numbers read from an Enumerated. The encode methods write the number in plain or
 * context-tagged form.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.TimeRangeSpecifier}. */
public final class TimeRangeSpecifier implements Encodable, EnumeratedValue {

    private static final Map<Integer, TimeRangeSpecifier> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * The order of these lines is not significant because each one carries its own number. What
     * matters is that BY_NUMBER above is initialised first.
     */
    public static final TimeRangeSpecifier SPECIFIED = register(0, "specified");
    public static final TimeRangeSpecifier ALWAYS = register(1, "always");

    private final int number;
    private final String bacnetName;

    private TimeRangeSpecifier(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static TimeRangeSpecifier register(final int number, final String bacnetName) {
        final TimeRangeSpecifier value = new TimeRangeSpecifier(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static TimeRangeSpecifier valueOf(final int number) {
        final TimeRangeSpecifier known = BY_NUMBER.get(number);
        // Only 0 and 1 are registered. For example, 2 yields a new instance named
        // "unnamed-value-2", whose number() still reports 2.
        return known != null ? known : new TimeRangeSpecifier(number, "unnamed-value-" + number);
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

    /**
     * Goes through valueOf, so a decoded 1 returns the ALWAYS singleton itself.
     */
    public static TimeRangeSpecifier decode(final DecodeBuffer buffer) {
        return TimeRangeSpecifier.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static TimeRangeSpecifier decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return TimeRangeSpecifier.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
