/*
 * Gives named constants to the lighting-in-progress codes 0 through 5 and converts them between
 * objects and BACnet enumerated encodings. Constants enter BY_NUMBER through register as the class
 * initializes. decode reads an Enumerated, casts its value to int and resolves it through valueOf.
 * Whatever number arrives, decoding returns an object, with a generated name when the number is
 * unregistered.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetLightingInProgress enumeration. */
public final class LightingInProgress implements Encodable, EnumeratedValue {

    /**
     * Order matters here: this initializer runs before the constant initializers below it, which
     * call register and need the map to exist.
     */
    private static final Map<Integer, LightingInProgress> BY_NUMBER = new ConcurrentHashMap<>();

    public static final LightingInProgress IDLE =
        register(0, "idle");
    public static final LightingInProgress FADE_ACTIVE =
        register(1, "fade-active");
    public static final LightingInProgress RAMP_ACTIVE =
        register(2, "ramp-active");
    public static final LightingInProgress NOT_CONTROLLED =
        register(3, "not-controlled");
    public static final LightingInProgress OTHER =
        register(4, "other");
    public static final LightingInProgress TRIM_ACTIVE =
        register(5, "trim-active");

    private final int number;
    private final String bacnetName;

    private LightingInProgress(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static LightingInProgress register(final int number, final String bacnetName) {
        final LightingInProgress value = new LightingInProgress(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static LightingInProgress valueOf(final int number) {
        final LightingInProgress known = BY_NUMBER.get(number);
        // The fallback keeps the raw number, so encoding a decoded unknown value writes the same
        // number back out.
        return known != null ? known : new LightingInProgress(number, "unnamed-value-" + number);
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
        // Passes the caller's context tag number straight to Enumerated. The two-argument decode
        // below takes a tag number to read this form.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static LightingInProgress decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LightingInProgress decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Compares numbers only and leaves the name out, so hashCode below hashes the number alone
        // to match.
        return other instanceof LightingInProgress && ((LightingInProgress) other).number == number;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // Unregistered values print their generated name, for example unnamed-value-7.
        return bacnetName;
    }
}
