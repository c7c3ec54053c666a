/*
 * Converts the color-transition method (none, fade, ramp) between its wire number and a named
 * constant, and carries it through the Enumerated primitive. The three register calls fill
 * BY_NUMBER during class initialization. valueOf and the decode methods read that map afterwards,
 * returning a shared constant for 0 to 2 and a placeholder for any other number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code ColorTransition} enumeration. The method used to apply a
 * commanded color or color temperature change. See {@link EnumeratedValue}
 * for the common contract.
 */
public final class ColorTransition implements Encodable, EnumeratedValue {

    /**
     * Declared ahead of NONE, FADE and RAMP because static fields initialize top to bottom;
     * otherwise register would see null.
     */
    private static final Map<Integer, ColorTransition> BY_NUMBER = new ConcurrentHashMap<>();

    public static final ColorTransition NONE = register(0, "none");
    public static final ColorTransition FADE = register(1, "fade");
    public static final ColorTransition RAMP = register(2, "ramp");

    private final int number;
    private final String bacnetName;

    private ColorTransition(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static ColorTransition register(final int number,
                                           final String bacnetName) {
        final ColorTransition value =
                new ColorTransition(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static ColorTransition valueOf(final int number) {
        final ColorTransition known = BY_NUMBER.get(number);
        // Example: valueOf(2) finds RAMP in the map, while valueOf(3) finds nothing and returns a
        // new ColorTransition named "unnamed-value-3" that is not added to the map.
        return known != null ? known
                : new ColorTransition(number, "unnamed-value-" + number);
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

    /** Encodes this value under a context tag. */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static ColorTransition decode(final DecodeBuffer buffer) {
        // Decoding 1 yields the FADE constant itself, so it compares == to FADE; this holds only
        // for registered numbers.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /** Decodes a value carried under a context tag. */
    public static ColorTransition decode(final DecodeBuffer buffer,
                                        final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Compares wire numbers only, so two placeholders for the same unknown number are equal,
        // and hashCode agrees with that.
        return this == other || (other instanceof ColorTransition
                && ((ColorTransition) other).number == number);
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
