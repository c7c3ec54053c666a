/*
 * Defines the authorization-exemption enumeration with named values 0 to 6. Each constant is
 * registered in a static map keyed by its number as the class initializes. Lookups through valueOf
 * and decoding then return the shared constant for a known number, or a new unnamed instance for
 * any other number. Both encode overloads write the number as an Enumerated primitive, one
 * application-tagged and one context-tagged.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet AuthorizationExemption (enumerated). */
public final class AuthorizationExemption implements Encodable, EnumeratedValue {
    /**
     * Has to be initialized before the constant fields below, since each of their initializers
     * writes into it.
     */
    private static final Map<Integer, AuthorizationExemption> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AuthorizationExemption PASSBACK = register(0, "passback");
    public static final AuthorizationExemption OCCUPANCY_CHECK = register(1, "occupancy-check");
    public static final AuthorizationExemption ACCESS_RIGHTS = register(2, "access-rights");
    public static final AuthorizationExemption LOCKOUT = register(3, "lockout");
    public static final AuthorizationExemption DENY = register(4, "deny");
    public static final AuthorizationExemption VERIFICATION = register(5, "verification");
    public static final AuthorizationExemption AUTHORIZATION_DELAY = register(6, "authorization-delay");

    private final int number;
    private final String bacnetName;

    private AuthorizationExemption(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Creates the instance, records it by number, and returns it. If two constants shared a
     * number, only the last one would be reachable through valueOf.
     */
    private static AuthorizationExemption register(final int number, final String bacnetName) {
        final AuthorizationExemption value = new AuthorizationExemption(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AuthorizationExemption valueOf(final int number) {
        final AuthorizationExemption known = BY_NUMBER.get(number);
        // For example, valueOf(4) returns the DENY constant itself, while valueOf(7) returns a
        // fresh object named "unnamed-value-7".
        return known != null ? known : new AuthorizationExemption(number, "unnamed-value-" + number);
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
        // Uses the context-tagged Enumerated form. It pairs with the two-argument decode, which
        // must receive the same tag number.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static AuthorizationExemption decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AuthorizationExemption decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof AuthorizationExemption && ((AuthorizationExemption) other).number == number;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // Returns the enumeration name, or the "unnamed-value-" form for numbers that are not
        // registered.
        return bacnetName;
    }
}
