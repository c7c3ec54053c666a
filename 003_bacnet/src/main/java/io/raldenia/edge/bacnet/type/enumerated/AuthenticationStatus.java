/*
 * Represents the authentication-status enumeration as instances keyed by number. Each named
 * constant is created during class initialization and stored in a shared map. valueOf and both
 * decode methods look numbers up in that map. A number with no constant yields a fresh unnamed
 * instance rather than an error. Encoding writes the number through the Enumerated primitive,
 * either application-tagged or under a context tag the caller supplies, and equality compares the
 * number alone.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet AuthenticationStatus (enumerated). */
public final class AuthenticationStatus implements Encodable, EnumeratedValue {
    /**
     * This map is declared before the constants because static fields initialize in textual order.
     * If it were moved below the register calls, it would still be null when register runs, and
     * class initialization would fail.
     */
    private static final Map<Integer, AuthenticationStatus> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AuthenticationStatus NOT_READY = register(0, "not-ready");
    public static final AuthenticationStatus READY = register(1, "ready");
    public static final AuthenticationStatus DISABLED = register(2, "disabled");
    public static final AuthenticationStatus WAITING_FOR_AUTHENTICATION_FACTOR = register(3, "waiting-for-authentication-factor");
    public static final AuthenticationStatus WAITING_FOR_ACCOMPANIMENT = register(4, "waiting-for-accompaniment");
    public static final AuthenticationStatus WAITING_FOR_VERIFICATION = register(5, "waiting-for-verification");
    public static final AuthenticationStatus IN_PROGRESS = register(6, "in-progress");

    private final int number;
    private final String bacnetName;

    private AuthenticationStatus(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Stores the new instance under its number and hands it back for the constant. Registering a
     * second value with the same number would replace the earlier mapping.
     */
    private static AuthenticationStatus register(final int number, final String bacnetName) {
        final AuthenticationStatus value = new AuthenticationStatus(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AuthenticationStatus valueOf(final int number) {
        final AuthenticationStatus known = BY_NUMBER.get(number);
        // Unknown numbers are not cached. For example, valueOf(9) called twice gives two distinct
        // objects, both named "unnamed-value-9", which still compare equal.
        return known != null ? known : new AuthenticationStatus(number, "unnamed-value-" + number);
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

    public static AuthenticationStatus decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AuthenticationStatus decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        // The name is ignored, so a decoded known number matches its constant: valueOf(6) equals
        // IN_PROGRESS.
        return other instanceof AuthenticationStatus && ((AuthenticationStatus) other).number == number;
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
