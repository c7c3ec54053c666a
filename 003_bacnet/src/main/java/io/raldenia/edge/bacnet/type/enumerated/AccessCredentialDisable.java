/*
 * An open-ended enumeration of credential disable modes that reads and writes itself as a BACnet
 * Enumerated. Constants register themselves in BY_NUMBER during static initialisation. valueOf and
 * both decode overloads resolve numbers through that map, and they fall back to an unstored
 * unnamed instance. The encode overloads, with and without a context tag, write only the number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnetAccessCredentialDisable — how an access credential is disabled.
 */
public final class AccessCredentialDisable implements Encodable, EnumeratedValue {

    /**
     * Declared first because the constant initialisers below call register, which writes into this
     * map.
     */
    private static final Map<Integer, AccessCredentialDisable> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AccessCredentialDisable NONE = register(0, "none");

    public static final AccessCredentialDisable DISABLE = register(1, "disable");

    public static final AccessCredentialDisable DISABLE_MANUAL = register(2, "disable-manual");

    public static final AccessCredentialDisable DISABLE_LOCKOUT = register(3, "disable-lockout");

    private final int number;

    private final String bacnetName;

    private AccessCredentialDisable(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static AccessCredentialDisable register(final int number, final String bacnetName) {
        final AccessCredentialDisable value = new AccessCredentialDisable(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AccessCredentialDisable valueOf(final int number) {
        final AccessCredentialDisable known = BY_NUMBER.get(number);
        // Only 0 to 3 are registered, so valueOf(4) returns a new instance named unnamed-value-4,
        // and each such call creates another.
        return known != null ? known : new AccessCredentialDisable(number, "unnamed-value-" + number);
    }

    @Override
    public boolean equals(final Object other) {
        // Equality uses the number only, so separately created instances for the same unknown
        // number compare equal.
        return this == other || (other instanceof AccessCredentialDisable that && number == that.number);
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
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static AccessCredentialDisable decode(final DecodeBuffer buffer) {
        // Reads an application-tagged Enumerated and narrows its value to int. An unregistered
        // number yields an unnamed instance instead of failing.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AccessCredentialDisable decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // This is the context-tagged counterpart, and the tag number must match the one used by
        // the matching encode call.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
