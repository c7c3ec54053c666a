/*
 * Holds the authorization-posture enumeration with named values 0 to 4. Class initialization
 * registers each constant in a number-keyed map. valueOf and the decode methods use that map to
 * return shared constants, falling back to a new unnamed instance for unknown numbers. Encoding
 * writes the number through the Enumerated primitive, application-tagged or context-tagged.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet AuthorizationPosture (enumerated). */
public final class AuthorizationPosture implements Encodable, EnumeratedValue {
    /**
     * Declared ahead of the constants, because register runs inside their initializers and needs
     * this map to exist already.
     */
    private static final Map<Integer, AuthorizationPosture> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AuthorizationPosture OPEN = register(0, "open");
    public static final AuthorizationPosture PROPRIETARY = register(1, "proprietary");
    public static final AuthorizationPosture CONFIGURED = register(2, "configured");
    public static final AuthorizationPosture MISCONFIGURED_PARTIAL = register(3, "misconfigured-partial");
    public static final AuthorizationPosture MISCONFIGURED_TOTAL = register(4, "misconfigured-total");

    private final int number;
    private final String bacnetName;

    private AuthorizationPosture(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static AuthorizationPosture register(final int number, final String bacnetName) {
        final AuthorizationPosture value = new AuthorizationPosture(number, bacnetName);
        // The map key is the number alone. Reusing a number for a new constant would silently
        // replace the older entry.
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AuthorizationPosture valueOf(final int number) {
        final AuthorizationPosture known = BY_NUMBER.get(number);
        // For example, valueOf(3) returns MISCONFIGURED_PARTIAL, while valueOf(5) returns a new
        // instance named "unnamed-value-5" each time it is called.
        return known != null ? known : new AuthorizationPosture(number, "unnamed-value-" + number);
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

    public static AuthorizationPosture decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AuthorizationPosture decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Decodes an Enumerated expected under the given context tag. The tag number should match
        // the one used by the context-tagged encode.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Equality uses the number only, so a decoded unnamed value equals any other instance
        // built for the same number.
        return other instanceof AuthorizationPosture && ((AuthorizationPosture) other).number == number;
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
