/*
 * Holds the three lighting transitions, codes 0 to 2, and converts them to and from BACnet
 * enumerated encodings. Decoding goes through valueOf, which looks up BY_NUMBER, filled by
 * register while the class initializes.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetLightingTransition enumeration. */
public final class LightingTransition implements Encodable, EnumeratedValue {

    /**
     * Placed above the constants because static initializers run top to bottom and register writes
     * into this map.
     */
    private static final Map<Integer, LightingTransition> BY_NUMBER = new ConcurrentHashMap<>();

    public static final LightingTransition NONE =
        register(0, "none");
    public static final LightingTransition FADE =
        register(1, "fade");
    public static final LightingTransition RAMP =
        register(2, "ramp");

    private final int number;
    private final String bacnetName;

    private LightingTransition(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static LightingTransition register(final int number, final String bacnetName) {
        final LightingTransition value = new LightingTransition(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static LightingTransition valueOf(final int number) {
        final LightingTransition known = BY_NUMBER.get(number);
        // With only 0, 1 and 2 registered, a code such as 3 gets a fresh, uncached object named
        // unnamed-value-3, and every repeated lookup allocates a new one.
        return known != null ? known : new LightingTransition(number, "unnamed-value-" + number);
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
        // Delegates to Enumerated with the stored number; this single-argument form passes no
        // context tag number.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static LightingTransition decode(final DecodeBuffer buffer) {
        // The int cast narrows the decoded value without checking its range.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LightingTransition decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Two decodes of the same unknown code give distinct objects, but they still compare equal
        // because only the number is checked.
        return other instanceof LightingTransition && ((LightingTransition) other).number == number;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
