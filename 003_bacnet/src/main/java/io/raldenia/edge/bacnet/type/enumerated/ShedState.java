/*
 * Holds the load-shedding states, numbers 0 to 3, as singletons created once during class
 * initialisation. Encoding and decoding go through the Enumerated primitive in either the plain or
 * the context-tagged form. Numbers come back from the wire through valueOf, which falls back to a
 * new instance for unknown values.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.ShedState}. */
public final class ShedState implements Encodable, EnumeratedValue {

    private static final Map<Integer, ShedState> BY_NUMBER = new ConcurrentHashMap<>();

    public static final ShedState INACTIVE = register(0, "inactive");
    public static final ShedState REQUEST_PENDING = register(1, "request-pending");
    public static final ShedState COMPLIANT = register(2, "compliant");
    public static final ShedState NON_COMPLIANT = register(3, "non-compliant");

    private final int number;
    private final String bacnetName;

    private ShedState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static ShedState register(final int number, final String bacnetName) {
        final ShedState value = new ShedState(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static ShedState valueOf(final int number) {
        final ShedState known = BY_NUMBER.get(number);
        // Known numbers return the same object every time, so == against INACTIVE and the other
        // constants works. An unknown number such as 7 gives a fresh instance, so compare those by
        // number().
        return known != null ? known : new ShedState(number, "unnamed-value-" + number);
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

    public static ShedState decode(final DecodeBuffer buffer) {
        return ShedState.valueOf((int) Enumerated.decode(buffer).value());
    }

    /**
     * The tag number must match the one used when encoding. The decoded number then goes through
     * valueOf, so 2 yields COMPLIANT.
     */
    public static ShedState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return ShedState.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
