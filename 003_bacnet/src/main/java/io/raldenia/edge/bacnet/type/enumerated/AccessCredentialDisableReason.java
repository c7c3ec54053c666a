/*
 * An open-ended enumeration of credential disable reasons that reads and writes itself as a BACnet
 * Enumerated primitive. Each constant is created through register, which records it in BY_NUMBER.
 * valueOf uses that map so that decoding returns the shared constant for a known number, or a
 * freshly built unnamed instance otherwise. Because equality and hashing rest on the number alone,
 * both kinds of instance work as map keys, and encode writes back exactly the number that was
 * read.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnetAccessCredentialDisableReason — why an access credential is disabled.
 */
public final class AccessCredentialDisableReason implements Encodable, EnumeratedValue {

    /**
     * This field must precede the constants. Static fields initialise in source order, and each
     * constant's register call stores into this map.
     */
    private static final Map<Integer, AccessCredentialDisableReason> BY_NUMBER = new ConcurrentHashMap<>();

    public static final AccessCredentialDisableReason DISABLED = register(0, "disabled");

    public static final AccessCredentialDisableReason DISABLED_NEEDS_PROVISIONING = register(1, "disabled-needs-provisioning");

    public static final AccessCredentialDisableReason DISABLED_UNASSIGNED = register(2, "disabled-unassigned");

    public static final AccessCredentialDisableReason DISABLED_NOT_YET_ACTIVE = register(3, "disabled-not-yet-active");

    public static final AccessCredentialDisableReason DISABLED_EXPIRED = register(4, "disabled-expired");

    public static final AccessCredentialDisableReason DISABLED_LOCKOUT = register(5, "disabled-lockout");

    public static final AccessCredentialDisableReason DISABLED_MAX_DAYS = register(6, "disabled-max-days");

    public static final AccessCredentialDisableReason DISABLED_MAX_USES = register(7, "disabled-max-uses");

    public static final AccessCredentialDisableReason DISABLED_INACTIVITY = register(8, "disabled-inactivity");

    public static final AccessCredentialDisableReason DISABLED_MANUAL = register(9, "disabled-manual");

    private final int number;

    private final String bacnetName;

    private AccessCredentialDisableReason(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static AccessCredentialDisableReason register(final int number, final String bacnetName) {
        // Registration happens once per constant during class initialisation. A second
        // registration of the same number would replace the earlier entry.
        final AccessCredentialDisableReason value = new AccessCredentialDisableReason(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static AccessCredentialDisableReason valueOf(final int number) {
        final AccessCredentialDisableReason known = BY_NUMBER.get(number);
        // Registered numbers run from 0 to 9. valueOf(12), for example, returns a new, unstored
        // instance named unnamed-value-12.
        return known != null ? known : new AccessCredentialDisableReason(number, "unnamed-value-" + number);
    }

    @Override
    public boolean equals(final Object other) {
        // Compares numbers only and ignores bacnetName, so the same number always gives equal
        // objects whether registered or fabricated.
        return this == other || (other instanceof AccessCredentialDisableReason that && number == that.number);
    }

    @Override
    public int hashCode() {
        // Hashes the number that equals compares, keeping the two consistent.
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
        // Writes only the number. A value that arrived unrecognised is therefore re-encoded
        // exactly as received.
        new Enumerated(number).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static AccessCredentialDisableReason decode(final DecodeBuffer buffer) {
        // The Enumerated value is narrowed to int and looked up, so decoding an unknown number
        // does not throw here.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static AccessCredentialDisableReason decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        // Returns the hyphenated name, for example disabled-max-uses for number 7.
        return bacnetName;
    }
}
