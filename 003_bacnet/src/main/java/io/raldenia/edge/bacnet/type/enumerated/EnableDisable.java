/*
 * Converts the enable, disable and disable-initiation choices between wire numbers and named
 * constants, and reads and writes them through the Enumerated primitive. Three register calls fill
 * BY_NUMBER while the class initializes, and valueOf reads it. Both decode methods pass their
 * decoded number to valueOf, so 0 to 2 return shared constants and other numbers return a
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
 * BACnet {@code EnableDisable} enumeration. The enable, disable and
 * disable-initiation choices. See {@link EnumeratedValue} for the common
 * contract.
 */
public final class EnableDisable implements Encodable, EnumeratedValue {

    /**
     * Must precede ENABLE, DISABLE and DISABLE_INITIATION, because static initializers run in
     * textual order and register puts into this map.
     */
    private static final Map<Integer, EnableDisable> BY_NUMBER = new ConcurrentHashMap<>();

    public static final EnableDisable ENABLE = register(0, "enable");
    public static final EnableDisable DISABLE = register(1, "disable");
    public static final EnableDisable DISABLE_INITIATION = register(2, "disable-initiation");

    private final int number;
    private final String bacnetName;

    private EnableDisable(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static EnableDisable register(final int number,
                                           final String bacnetName) {
        final EnableDisable value =
                new EnableDisable(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static EnableDisable valueOf(final int number) {
        final EnableDisable known = BY_NUMBER.get(number);
        // Example: valueOf(2) gives DISABLE_INITIATION, while valueOf(5) gives a new EnableDisable
        // named "unnamed-value-5", made again on every call.
        return known != null ? known
                : new EnableDisable(number, "unnamed-value-" + number);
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
        // Use decode(buffer, contextTagNumber) with the same tag number to read this back; the
        // untagged decode pairs with encode(buffer).
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static EnableDisable decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /** Decodes a value carried under a context tag. */
    public static EnableDisable decode(final DecodeBuffer buffer,
                                        final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Equality and hashCode both depend only on the number, so placeholders work as map keys
        // alongside the constants.
        return this == other || (other instanceof EnableDisable
                && ((EnableDisable) other).number == number);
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
