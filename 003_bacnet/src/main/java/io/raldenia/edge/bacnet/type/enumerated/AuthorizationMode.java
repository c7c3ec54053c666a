/*
 * Models the authorization-mode enumeration with named values 0 to 5. A static map, filled as each
 * constant is constructed, serves as the reverse lookup used by valueOf and decode. An unlisted
 * number yields an unnamed instance carrying that number, so it can still be encoded back
 * unchanged. Encoding and decoding delegate the tag handling to the Enumerated primitive.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet AuthorizationMode (enumerated). */
public final class AuthorizationMode implements Encodable, EnumeratedValue {
    /**
     * Must come before the constant declarations, because static initializers run top to bottom
     * and register writes into this map.
     */
    private static final Map<Integer, AuthorizationMode> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AuthorizationMode AUTHORIZE = register(0, "authorize");
    public static final AuthorizationMode GRANT_ACTIVE = register(1, "grant-active");
    public static final AuthorizationMode DENY_ALL = register(2, "deny-all");
    public static final AuthorizationMode VERIFICATION_REQUIRED = register(3, "verification-required");
    public static final AuthorizationMode AUTHORIZATION_DELAYED = register(4, "authorization-delayed");
    public static final AuthorizationMode NONE = register(5, "none");

    private final int number;
    private final String bacnetName;

    private AuthorizationMode(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static AuthorizationMode register(final int number, final String bacnetName) {
        final AuthorizationMode value = new AuthorizationMode(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AuthorizationMode valueOf(final int number) {
        final AuthorizationMode known = BY_NUMBER.get(number);
        // A number with no constant is wrapped rather than rejected. For example, valueOf(8) gives
        // "unnamed-value-8", and encoding it writes 8 again.
        return known != null ? known : new AuthorizationMode(number, "unnamed-value-" + number);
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
        // Writes the number with an application tag. The single-argument decode reads this form
        // back.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static AuthorizationMode decode(final DecodeBuffer buffer) {
        // Reads the Enumerated, casts its value to int, and resolves it through valueOf. A decoded
        // 2 therefore returns the DENY_ALL constant itself.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AuthorizationMode decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof AuthorizationMode && ((AuthorizationMode) other).number == number;
    }

    @Override
    public int hashCode() {
        // Hashes only the number, matching equals, so unnamed and registered instances with equal
        // numbers land in the same bucket.
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
