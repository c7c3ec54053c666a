/*
 * Names the confirmed-request service choices: each constant pairs a wire number with its standard
 * name, and valueOf turns a number back into a constant. Unlike the neighbouring enumeration
 * types, it has no encode or decode of its own and does not implement Encodable, so it only
 * converts between numbers and constants. The register calls fill BY_NUMBER during class
 * initialization in declaration order, and nothing writes to the map afterwards.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code ConfirmedServiceChoice} enumeration. The service choice of a
 * confirmed request: the concrete service a confirmed request invokes.
 *
 * <p>Codes 13, 24 and 25 are not registered; see {@link EnumeratedValue}
 * for the common contract.
 */
public final class ConfirmedServiceChoice implements EnumeratedValue {

    /**
     * Has to precede every constant, because the static initializers run in source order and
     * register writes into this map. Once loaded it holds 32 entries: numbers 0 to 34 minus 13, 24
     * and 25.
     */
    private static final Map<Integer, ConfirmedServiceChoice> BY_NUMBER = new ConcurrentHashMap<>();

    // Alarm and event services
    public static final ConfirmedServiceChoice ACKNOWLEDGE_ALARM = register(0, "acknowledge-alarm");
    public static final ConfirmedServiceChoice CONFIRMED_COV_NOTIFICATION = register(1, "confirmed-cov-notification");
    public static final ConfirmedServiceChoice CONFIRMED_EVENT_NOTIFICATION = register(2,
            "confirmed-event-notification");
    public static final ConfirmedServiceChoice GET_ALARM_SUMMARY = register(3, "get-alarm-summary");
    public static final ConfirmedServiceChoice GET_ENROLLMENT_SUMMARY = register(4, "get-enrollment-summary");
    public static final ConfirmedServiceChoice SUBSCRIBE_COV = register(5, "subscribe-cov");

    // File access services
    public static final ConfirmedServiceChoice ATOMIC_READ_FILE = register(6, "atomic-read-file");
    public static final ConfirmedServiceChoice ATOMIC_WRITE_FILE = register(7, "atomic-write-file");

    // Object access services
    public static final ConfirmedServiceChoice ADD_LIST_ELEMENT = register(8, "add-list-element");
    public static final ConfirmedServiceChoice REMOVE_LIST_ELEMENT = register(9, "remove-list-element");
    public static final ConfirmedServiceChoice CREATE_OBJECT = register(10, "create-object");
    public static final ConfirmedServiceChoice DELETE_OBJECT = register(11, "delete-object");
    public static final ConfirmedServiceChoice READ_PROPERTY = register(12, "read-property");
    /**
     * The number jumps from 12 to 14 here, so valueOf(13) returns a placeholder named
     * "unnamed-value-13", never READ_PROPERTY or READ_PROPERTY_MULTIPLE.
     */
    public static final ConfirmedServiceChoice READ_PROPERTY_MULTIPLE = register(14, "read-property-multiple");
    public static final ConfirmedServiceChoice WRITE_PROPERTY = register(15, "write-property");
    public static final ConfirmedServiceChoice WRITE_PROPERTY_MULTIPLE = register(16, "write-property-multiple");

    // Remote device management
    public static final ConfirmedServiceChoice DEVICE_COMMUNICATION_CONTROL = register(17, "device-communication-control");
    public static final ConfirmedServiceChoice CONFIRMED_PRIVATE_TRANSFER = register(18, "confirmed-private-transfer");
    public static final ConfirmedServiceChoice CONFIRMED_TEXT_MESSAGE = register(19, "confirmed-text-message");
    public static final ConfirmedServiceChoice REINITIALIZE_DEVICE = register(20, "reinitialize-device");

    // Virtual terminal services
    public static final ConfirmedServiceChoice VT_OPEN = register(21, "vt-open");
    public static final ConfirmedServiceChoice VT_CLOSE = register(22, "vt-close");
    public static final ConfirmedServiceChoice VT_DATA = register(23, "vt-data");

    /**
     * valueOf(24) and valueOf(25) fall through to placeholders, since numbering resumes at 26
     * after VT_DATA.
     */
    public static final ConfirmedServiceChoice READ_RANGE = register(26, "read-range");
    public static final ConfirmedServiceChoice LIFE_SAFETY_OPERATION = register(27, "life-safety-operation");
    public static final ConfirmedServiceChoice SUBSCRIBE_COV_PROPERTY = register(28, "subscribe-cov-property");
    public static final ConfirmedServiceChoice GET_EVENT_INFORMATION = register(29, "get-event-information");

    public static final ConfirmedServiceChoice SUBSCRIBE_COV_PROPERTY_MULTIPLE = register(30,
            "subscribe-cov-property-multiple");
    public static final ConfirmedServiceChoice CONFIRMED_COV_NOTIFICATION_MULTIPLE = register(31,
            "confirmed-cov-notification-multiple");
    public static final ConfirmedServiceChoice CONFIRMED_AUDIT_NOTIFICATION = register(32,
            "confirmed-audit-notification");
    public static final ConfirmedServiceChoice AUDIT_LOG_QUERY = register(33, "audit-log-query");
    /**
     * 34 is the highest registered number; any larger number, and any negative number, maps to a
     * placeholder.
     */
    public static final ConfirmedServiceChoice AUTH_REQUEST = register(34, "auth-request");

    private final int number;
    private final String bacnetName;

    /**
     * Private, so instances come only from register and from the placeholder branch of valueOf.
     */
    private ConfirmedServiceChoice(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static ConfirmedServiceChoice register(final int number,
                                           final String bacnetName) {
        final ConfirmedServiceChoice value =
                new ConfirmedServiceChoice(number, bacnetName);
        // A repeated number would replace the earlier map entry, so numbers must stay unique.
        BY_NUMBER.put(number, value);
        return value;
    }

    /** Returns the singleton for the given wire value, or a placeholder. */
    public static ConfirmedServiceChoice valueOf(final int number) {
        final ConfirmedServiceChoice known = BY_NUMBER.get(number);
        // Placeholders are built on each call and not cached, so compare results with equals
        // rather than == when the number may be unregistered.
        return known != null ? known
                : new ConfirmedServiceChoice(number, "unnamed-value-" + number);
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
    public boolean equals(final Object other) {
        // Equality rests on the wire number alone; the name plays no part, and hashCode uses the
        // same number.
        return this == other || (other instanceof ConfirmedServiceChoice
                && ((ConfirmedServiceChoice) other).number == number);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        // Returns the standard name, for example "read-property" for 12, or "unnamed-value-24" for
        // 24.
        return bacnetName;
    }
}
