/*
 * Names the lock status codes 0 through 4 and converts them to and from BACnet enumerated
 * encoding. Instances are created only through register during class initialization or through the
 * fallback in valueOf, so every instance carries both a number and a name. decode turns an encoded
 * value into an instance by way of valueOf.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnetLockStatus enumeration. */
public final class LockStatus implements Encodable, EnumeratedValue {

    /**
     * Its initializer must run before the register calls for the constants below it, which is why
     * it is declared first.
     */
    private static final Map<Integer, LockStatus> BY_NUMBER = new ConcurrentHashMap<>();

    public static final LockStatus LOCKED =
        register(0, "locked");
    public static final LockStatus UNLOCKED =
        register(1, "unlocked");
    public static final LockStatus FAULT =
        register(2, "fault");
    public static final LockStatus UNUSED =
        register(3, "unused");
    /**
     * Code 4 is a registered constant named unknown. It is looked up like any other code and is
     * not the generated fallback.
     */
    public static final LockStatus UNKNOWN =
        register(4, "unknown");

    private final int number;
    private final String bacnetName;

    private LockStatus(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static LockStatus register(final int number, final String bacnetName) {
        final LockStatus value = new LockStatus(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the registered value, or an unnamed one for an unknown number. */
    public static LockStatus valueOf(final int number) {
        final LockStatus known = BY_NUMBER.get(number);
        // A miss builds an uncached object. For 5, its name is unnamed-value-5 and its number
        // stays 5 for encoding.
        return known != null ? known : new LockStatus(number, "unnamed-value-" + number);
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

    public static LockStatus decode(final DecodeBuffer buffer) {
        // The decoded value is cast to int with no range check before the lookup.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static LockStatus decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof LockStatus && ((LockStatus) other).number == number;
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
