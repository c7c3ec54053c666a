/*
 * Maps the unconfirmed service choice numbers, 0 to 14, to named singletons. Unlike the enumerated
 * value types alongside it, this class has no encode or decode methods and does not implement
 * Encodable, so callers have to read or write the number themselves. valueOf is the only route
 * from a number to an object, returning the registered constant or a new unregistered one.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet unconfirmed service choice.
 */
public final class UnconfirmedServiceChoice implements EnumeratedValue {

    /**
     * Filled only by the fifteen register calls below during class initialisation; after that it
     * is only read.
     */
    private static final Map<Integer, UnconfirmedServiceChoice> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * Several names keep their mixed case, such as "i-Am" and "who-Is", and toString returns them
     * unchanged, so text comparisons must be case-sensitive.
     */
    public static final UnconfirmedServiceChoice I_AM = register(0, "i-Am");
    public static final UnconfirmedServiceChoice I_HAVE = register(1, "i-Have");
    public static final UnconfirmedServiceChoice UNCONFIRMED_COV_NOTIFICATION = register(2, "unconfirmed-cov-notification");
    public static final UnconfirmedServiceChoice UNCONFIRMED_EVENT_NOTIFICATION = register(3, "unconfirmed-event-notification");
    public static final UnconfirmedServiceChoice UNCONFIRMED_PRIVATE_TRANSFER = register(4, "unconfirmed-private-transfer");
    public static final UnconfirmedServiceChoice UNCONFIRMED_TEXT_MESSAGE = register(5, "unconfirmed-text-message");
    public static final UnconfirmedServiceChoice TIME_SYNCHRONIZATION = register(6, "time-Synchronization");
    public static final UnconfirmedServiceChoice WHO_HAS = register(7, "who-Has");
    public static final UnconfirmedServiceChoice WHO_IS = register(8, "who-Is");
    public static final UnconfirmedServiceChoice UTC_TIME_SYNCHRONIZATION = register(9, "utc-Time-Synchronization");
    public static final UnconfirmedServiceChoice WRITE_GROUP = register(10, "write-group");
    public static final UnconfirmedServiceChoice UNCONFIRMED_COV_NOTIFICATION_MULTIPLE = register(11, "unconfirmed-cov-notification-multiple");
    public static final UnconfirmedServiceChoice UNCONFIRMED_AUDIT_NOTIFICATION = register(12, "unconfirmed-audit-notification");
    public static final UnconfirmedServiceChoice WHO_AM_I = register(13, "who-Am-I");
    public static final UnconfirmedServiceChoice YOU_ARE = register(14, "you-Are");

    private final int number;
    private final String bacnetName;

    private UnconfirmedServiceChoice(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static UnconfirmedServiceChoice register(final int number, final String bacnetName) {
        final UnconfirmedServiceChoice value = new UnconfirmedServiceChoice(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static UnconfirmedServiceChoice valueOf(final int number) {
        final UnconfirmedServiceChoice known = BY_NUMBER.get(number);
        // An unknown number such as 15 gives a new instance named "unnamed-value-15". Each call
        // creates a separate object, so check such values with number() rather than ==.
        return known != null ? known : new UnconfirmedServiceChoice(number, "unnamed-value-" + number);
    }

    @Override
    public int number() {
        return number;
    }

    @Override
    public String bacnetName() {
        return bacnetName;
    }

    /**
     * Returns the stored name exactly as registered; for example, WHO_IS prints as "who-Is".
     */
    @Override
    public String toString() {
        return bacnetName;
    }
}
