/*
 * Converts the color-operation state between its wire number and a named constant, and reads and
 * writes it through the Enumerated primitive. Class initialization runs the register calls in
 * declaration order to fill BY_NUMBER, which valueOf then reads. Both decode methods end in
 * valueOf, so a known number returns its shared constant and an unknown one returns a new
 * placeholder.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code ColorOperationInProgress} enumeration. The state of a color
 * or color-temperature transition in progress. See {@link EnumeratedValue}
 * for the common contract.
 */
public final class ColorOperationInProgress implements Encodable, EnumeratedValue {

    /**
     * Must stay above the constants. Static fields initialize in textual order, so if it were
     * placed after them it would still be null when register runs, and loading the class would
     * throw. After initialization it holds the five entries 0 to 4.
     */
    private static final Map<Integer, ColorOperationInProgress> BY_NUMBER = new ConcurrentHashMap<>();

    public static final ColorOperationInProgress IDLE = register(0, "idle");
    public static final ColorOperationInProgress FADE_ACTIVE = register(1, "fade-active");
    public static final ColorOperationInProgress RAMP_ACTIVE = register(2, "ramp-active");
    public static final ColorOperationInProgress NOT_CONTROLLED = register(3, "not-controlled");
    public static final ColorOperationInProgress OTHER = register(4, "other");

    private final int number;
    private final String bacnetName;

    private ColorOperationInProgress(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static ColorOperationInProgress register(final int number,
                                           final String bacnetName) {
        final ColorOperationInProgress value =
                new ColorOperationInProgress(number, bacnetName);
        // put overwrites an existing key, so two constants given the same number would leave
        // valueOf returning only the later one.
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static ColorOperationInProgress valueOf(final int number) {
        final ColorOperationInProgress known = BY_NUMBER.get(number);
        // The placeholder is never stored, so valueOf(9) builds a fresh object on each call; such
        // objects match under equals but not under ==.
        return known != null ? known
                : new ColorOperationInProgress(number, "unnamed-value-" + number);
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
        // Must be read back with the context-tag decode and the same tag number; the plain decode
        // pairs with the plain encode.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static ColorOperationInProgress decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /** Decodes a value carried under a context tag. */
    public static ColorOperationInProgress decode(final DecodeBuffer buffer,
                                        final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        return this == other || (other instanceof ColorOperationInProgress
                && ((ColorOperationInProgress) other).number == number);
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
