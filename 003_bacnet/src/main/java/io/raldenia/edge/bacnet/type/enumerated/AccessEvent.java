/*
 * An open-ended enumeration of access-control events that encodes itself as a BACnet Enumerated
 * primitive. The constants register numbers 0–5, 7–15, 128–139, 141–154 and 157–164 into BY_NUMBER
 * while the class initialises. valueOf resolves any number against that map and builds an unnamed
 * instance for the rest. The decode overloads read an Enumerated and pass its value to valueOf,
 * and the encode overloads write the number back, with or without a context tag.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnetAccessEvent — access control events; values from 128 up are denials.
 */
public final class AccessEvent implements Encodable, EnumeratedValue {

    /**
     * Must be declared above every constant. Static initialisers run top to bottom, and each
     * register call stores into this map, so moving the field lower would leave it null during
     * those calls.
     */
    private static final Map<Integer, AccessEvent> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AccessEvent NONE = register(0, "none");

    public static final AccessEvent GRANTED = register(1, "granted");

    public static final AccessEvent MUSTER = register(2, "muster");

    public static final AccessEvent PASSBACK_DETECTED = register(3, "passback-detected");

    public static final AccessEvent DURESS = register(4, "duress");

    public static final AccessEvent TRACE = register(5, "trace");

    /**
     * Number 6 is skipped, so valueOf(6) produces a fabricated instance named unnamed-value-6
     * rather than a constant.
     */
    public static final AccessEvent LOCKOUT_OTHER = register(7, "lockout-other");

    public static final AccessEvent LOCKOUT_RELINQUISHED = register(8, "lockout-relinquished");

    public static final AccessEvent LOCKED_BY_HIGHER_AUTHORITY = register(9, "locked-by-higher-authority");

    public static final AccessEvent OUT_OF_SERVICE = register(10, "out-of-service");

    public static final AccessEvent OUT_OF_SERVICE_RELINQUISHED = register(11, "out-of-service-relinquished");

    public static final AccessEvent ACCOMPANIMENT_BY = register(12, "accompaniment-by");

    public static final AccessEvent AUTHENTICATION_FACTOR_READ = register(13, "authentication-factor-read");

    public static final AccessEvent AUTHORIZATION_DELAYED = register(14, "authorization-delayed");

    public static final AccessEvent VERIFICATION_REQUIRED = register(15, "verification-required");

    /**
     * The denial block starts at 128. Numbers 16 to 127 are not registered, so valueOf(20) yields
     * unnamed-value-20.
     */
    public static final AccessEvent DENIED_DENY_ALL = register(128, "denied-deny-all");

    public static final AccessEvent DENIED_UNKNOWN_CREDENTIAL = register(129, "denied-unknown-credential");

    public static final AccessEvent DENIED_AUTHENTICATION_UNAVAILABLE = register(130, "denied-authentication-unavailable");

    public static final AccessEvent DENIED_AUTHENTICATION_FACTOR_TIMEOUT = register(131, "denied-authentication-factor-timeout");

    public static final AccessEvent DENIED_INCORRECT_AUTHENTICATION_FACTOR = register(132, "denied-incorrect-authentication-factor");

    public static final AccessEvent DENIED_ZONE_NO_ACCESS_RIGHTS = register(133, "denied-zone-no-access-rights");

    public static final AccessEvent DENIED_POINT_NO_ACCESS_RIGHTS = register(134, "denied-point-no-access-rights");

    public static final AccessEvent DENIED_NO_ACCESS_RIGHTS = register(135, "denied-no-access-rights");

    public static final AccessEvent DENIED_OUT_OF_TIME_RANGE = register(136, "denied-out-of-time-range");

    public static final AccessEvent DENIED_THREAT_LEVEL = register(137, "denied-threat-level");

    public static final AccessEvent DENIED_PASSBACK = register(138, "denied-passback");

    public static final AccessEvent DENIED_UNEXPECTED_LOCATION_USAGE = register(139, "denied-unexpected-location-usage");

    /**
     * Number 140 has no constant and resolves to an unnamed instance.
     */
    public static final AccessEvent DENIED_LOWER_OCCUPANCY_LIMIT = register(141, "denied-lower-occupancy-limit");

    public static final AccessEvent DENIED_UPPER_OCCUPANCY_LIMIT = register(142, "denied-upper-occupancy-limit");

    public static final AccessEvent DENIED_AUTHENTICATION_FACTOR_LOST = register(143, "denied-authentication-factor-lost");

    public static final AccessEvent DENIED_AUTHENTICATION_FACTOR_STOLEN = register(144, "denied-authentication-factor-stolen");

    public static final AccessEvent DENIED_AUTHENTICATION_FACTOR_DAMAGED = register(145, "denied-authentication-factor-damaged");

    public static final AccessEvent DENIED_AUTHENTICATION_FACTOR_DESTROYED = register(146, "denied-authentication-factor-destroyed");

    public static final AccessEvent DENIED_AUTHENTICATION_FACTOR_DISABLED = register(147, "denied-authentication-factor-disabled");

    public static final AccessEvent DENIED_AUTHENTICATION_FACTOR_ERROR = register(148, "denied-authentication-factor-error");

    public static final AccessEvent DENIED_CREDENTIAL_UNASSIGNED = register(149, "denied-credential-unassigned");

    public static final AccessEvent DENIED_CREDENTIAL_NOT_PROVISIONED = register(150, "denied-credential-not-provisioned");

    public static final AccessEvent DENIED_CREDENTIAL_NOT_YET_ACTIVE = register(151, "denied-credential-not-yet-active");

    public static final AccessEvent DENIED_CREDENTIAL_EXPIRED = register(152, "denied-credential-expired");

    public static final AccessEvent DENIED_CREDENTIAL_MANUAL_DISABLE = register(153, "denied-credential-manual-disable");

    public static final AccessEvent DENIED_CREDENTIAL_LOCKOUT = register(154, "denied-credential-lockout");

    /**
     * Numbers 155 and 156 are skipped, so decoding either gives an unnamed instance.
     */
    public static final AccessEvent DENIED_CREDENTIAL_INACTIVITY = register(157, "denied-credential-inactivity");

    public static final AccessEvent DENIED_CREDENTIAL_DISABLED = register(158, "denied-credential-disabled");

    public static final AccessEvent DENIED_NO_ACCOMPANIMENT = register(159, "denied-no-accompaniment");

    public static final AccessEvent DENIED_INCORRECT_ACCOMPANIMENT = register(160, "denied-incorrect-accompaniment");

    public static final AccessEvent DENIED_LOCKOUT = register(161, "denied-lockout");

    public static final AccessEvent DENIED_VERIFICATION_FAILED = register(162, "denied-verification-failed");

    public static final AccessEvent DENIED_VERIFICATION_TIMEOUT = register(163, "denied-verification-timeout");

    /**
     * This is the highest registered number; anything above 164 falls back to an unnamed instance.
     */
    public static final AccessEvent DENIED_OTHER = register(164, "denied-other");

    private final int number;

    private final String bacnetName;

    private AccessEvent(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Each call constructs the canonical instance for its number and records it. valueOf later
     * returns that same object for a matching number.
     */
    private static AccessEvent register(final int number, final String bacnetName) {
        final AccessEvent value = new AccessEvent(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AccessEvent valueOf(final int number) {
        final AccessEvent known = BY_NUMBER.get(number);
        // A fallback instance is built on every call and never stored. Repeated valueOf(200) calls
        // return distinct objects, all named unnamed-value-200 and all equal to one another.
        return known != null ? known : new AccessEvent(number, "unnamed-value-" + number);
    }

    @Override
    public boolean equals(final Object other) {
        // Equality depends on the number alone, so a fallback instance equals a registered
        // constant if the numbers match.
        return this == other || (other instanceof AccessEvent that && number == that.number);
    }

    @Override
    public int hashCode() {
        // Hashes the same number that equals compares, so equal events share a hash code.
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
        // Only the number goes on the wire, so an unregistered event decoded earlier is re-encoded
        // with its original value.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // The caller supplies the context tag of the field being written. It must match the tag
        // later passed to the two-argument decode.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static AccessEvent decode(final DecodeBuffer buffer) {
        // Reads an application-tagged Enumerated, narrows it to int and resolves it through
        // valueOf. An unknown number therefore gives an unnamed instance instead of an error.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AccessEvent decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // This is the context-tagged counterpart of the decode above, with the same lookup and
        // fallback behaviour.
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        // Returns the hyphenated name, for example denied-passback for 138, or the unnamed-value-N
        // form for fallback instances.
        return bacnetName;
    }
}
