/*
 * An open-ended enumeration of authentication-factor disable reasons that encodes itself as a
 * BACnet Enumerated primitive. register fills BY_NUMBER as each constant is initialised, and
 * valueOf maps a number to a registered constant or to a fresh unnamed instance. Both decode
 * overloads read an Enumerated and route its value through valueOf. encode writes only the number,
 * so an unrecognised value read from the wire is written back unchanged.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnetAccessAuthenticationFactorDisable — why an authentication factor is
 * disabled.
 */
public final class AccessAuthenticationFactorDisable implements Encodable, EnumeratedValue {

    /**
     * Declared before the constants because register runs during their static initialisation, in
     * source order, and needs this map to exist.
     */
    private static final Map<Integer, AccessAuthenticationFactorDisable> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AccessAuthenticationFactorDisable NONE = register(0, "none");

    public static final AccessAuthenticationFactorDisable DISABLED = register(1, "disabled");

    public static final AccessAuthenticationFactorDisable DISABLED_LOST = register(2, "disabled-lost");

    public static final AccessAuthenticationFactorDisable DISABLED_STOLEN = register(3, "disabled-stolen");

    public static final AccessAuthenticationFactorDisable DISABLED_DAMAGED = register(4, "disabled-damaged");

    public static final AccessAuthenticationFactorDisable DISABLED_DESTROYED = register(5, "disabled-destroyed");

    private final int number;

    private final String bacnetName;

    private AccessAuthenticationFactorDisable(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static AccessAuthenticationFactorDisable register(final int number, final String bacnetName) {
        final AccessAuthenticationFactorDisable value = new AccessAuthenticationFactorDisable(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AccessAuthenticationFactorDisable valueOf(final int number) {
        final AccessAuthenticationFactorDisable known = BY_NUMBER.get(number);
        // An unregistered number yields a new instance that is not stored. Only 0 to 5 are
        // registered, so valueOf(9) returns an instance named unnamed-value-9.
        return known != null ? known : new AccessAuthenticationFactorDisable(number, "unnamed-value-" + number);
    }

    @Override
    public boolean equals(final Object other) {
        // Equality uses the number only, which is also the only thing encode writes. Instances
        // that look the same on the wire are therefore equal.
        return this == other || (other instanceof AccessAuthenticationFactorDisable that && number == that.number);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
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
        // This is the context-tagged form, with the tag number supplied by the caller for the
        // field it fills. It pairs with the two-argument decode.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static AccessAuthenticationFactorDisable decode(final DecodeBuffer buffer) {
        // The decoded value is narrowed to int by the cast before the lookup, and an unknown
        // result still produces an instance rather than an exception.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AccessAuthenticationFactorDisable decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
