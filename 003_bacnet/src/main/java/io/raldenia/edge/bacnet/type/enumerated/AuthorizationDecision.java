/*
 * Maps authorization-decision numbers 0 to 13 to named instances and back. Class initialization
 * builds one instance per constant and records it in a concurrent map keyed by number. valueOf
 * turns a number into the registered constant, or into an unnamed instance for any number outside
 * the table. The decode methods read an Enumerated primitive from the buffer and pass its value
 * through valueOf. The encode methods do the reverse, writing the instance's number as an
 * Enumerated. Identity is defined by the number alone.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet AuthorizationDecision (enumerated). */
public final class AuthorizationDecision implements Encodable, EnumeratedValue {
    /**
     * All writes happen while the class is being initialized, and later calls only read. This
     * field must stay above the constants, or register would find it still null.
     */
    private static final Map<Integer, AuthorizationDecision> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * The numbers here are the wire values. For example, a received 5 decodes to
     * DENY_TARGET_DEVICE, and encoding DENY_OTHER writes 13.
     */
    public static final AuthorizationDecision ALLOW_BY_TOKEN = register(0, "allow-by-token");
    public static final AuthorizationDecision ALLOW_BY_LOCAL_POLICY = register(1, "allow-by-local-policy");
    public static final AuthorizationDecision DENY_NO_TOKEN_OR_POLICY = register(2, "deny-no-token-or-policy");
    public static final AuthorizationDecision DENY_NOT_BEFORE = register(3, "deny-not-before");
    public static final AuthorizationDecision DENY_NOT_AFTER = register(4, "deny-not-after");
    public static final AuthorizationDecision DENY_TARGET_DEVICE = register(5, "deny-target-device");
    public static final AuthorizationDecision DENY_TARGET_GROUP = register(6, "deny-target-group");
    public static final AuthorizationDecision DENY_CLIENT_DEVICE = register(7, "deny-client-device");
    public static final AuthorizationDecision DENY_CLIENT_METHOD = register(8, "deny-client-method");
    public static final AuthorizationDecision DENY_SCOPE = register(9, "deny-scope");
    public static final AuthorizationDecision DENY_ISSUER = register(10, "deny-issuer");
    public static final AuthorizationDecision DENY_REVOKED = register(11, "deny-revoked");
    public static final AuthorizationDecision DENY_SIGNATURE = register(12, "deny-signature");
    public static final AuthorizationDecision DENY_OTHER = register(13, "deny-other");

    private final int number;
    private final String bacnetName;

    private AuthorizationDecision(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static AuthorizationDecision register(final int number, final String bacnetName) {
        final AuthorizationDecision value = new AuthorizationDecision(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AuthorizationDecision valueOf(final int number) {
        final AuthorizationDecision known = BY_NUMBER.get(number);
        // Any number without a constant, such as 20, produces a new instance named
        // "unnamed-value-20", so decoding unlisted values does not throw.
        return known != null ? known : new AuthorizationDecision(number, "unnamed-value-" + number);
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
        // Writes the number under the given context tag instead of an application tag. The reading
        // side has to use the matching decode overload with the same tag number.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static AuthorizationDecision decode(final DecodeBuffer buffer) {
        // The decoded value is cast to int before the map lookup, so it is the number itself that
        // selects the constant.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AuthorizationDecision decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // Only the number is compared, so two separately created unnamed instances with the same
        // number are equal.
        return other instanceof AuthorizationDecision && ((AuthorizationDecision) other).number == number;
    }

    @Override
    public int hashCode() {
        // Hashes the number only, which keeps hashCode consistent with equals.
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
