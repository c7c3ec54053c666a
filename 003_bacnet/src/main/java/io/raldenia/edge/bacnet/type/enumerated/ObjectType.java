/*
 * Lists the object types numbered 0 to 64 as named singletons and converts them to and from the
 * enumerated primitive used on the wire. Each constant is created through register, which records
 * it in BY_NUMBER as the class initializes. valueOf returns that constant for a registered number.
 * For any other number it builds a new instance named proprietary-value-N. Decoding reads an
 * Enumerated, casts its value to int and resolves it through valueOf. Encoding wraps the stored
 * number in a new Enumerated, plainly or with a context tag, so any value encoded here round-trips
 * to its number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ObjectType implements Encodable, EnumeratedValue {

    /**
     * Static initializers run top to bottom, so this map has to be declared before the constants
     * that register into it; otherwise register would dereference null.
     */
    private static final Map<Integer, ObjectType> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * The numbers run without gaps from 0 to 64, so every number in that range resolves to a
     * singleton and only numbers outside it reach the fallback in valueOf.
     */
    public static final ObjectType ANALOG_INPUT = register(0, "analog-input");
    public static final ObjectType ANALOG_OUTPUT = register(1, "analog-output");
    public static final ObjectType ANALOG_VALUE = register(2, "analog-value");
    public static final ObjectType BINARY_INPUT = register(3, "binary-input");
    public static final ObjectType BINARY_OUTPUT = register(4, "binary-output");
    public static final ObjectType BINARY_VALUE = register(5, "binary-value");
    public static final ObjectType CALENDAR = register(6, "calendar");
    public static final ObjectType COMMAND = register(7, "command");
    public static final ObjectType DEVICE = register(8, "device");
    public static final ObjectType EVENT_ENROLLMENT = register(9, "event-enrollment");
    public static final ObjectType FILE = register(10, "file");
    public static final ObjectType GROUP = register(11, "group");
    public static final ObjectType LOOP = register(12, "loop");
    public static final ObjectType MULTI_STATE_INPUT = register(13, "multi-state-input");
    public static final ObjectType MULTI_STATE_OUTPUT = register(14, "multi-state-output");
    public static final ObjectType NOTIFICATION_CLASS = register(15, "notification-class");
    public static final ObjectType PROGRAM = register(16, "program");
    public static final ObjectType SCHEDULE = register(17, "schedule");
    public static final ObjectType AVERAGING = register(18, "averaging");
    public static final ObjectType MULTI_STATE_VALUE = register(19, "multi-state-value");
    public static final ObjectType TREND_LOG = register(20, "trend-log");
    public static final ObjectType LIFE_SAFETY_POINT = register(21, "life-safety-point");
    public static final ObjectType LIFE_SAFETY_ZONE = register(22, "life-safety-zone");
    public static final ObjectType ACCUMULATOR = register(23, "accumulator");
    public static final ObjectType PULSE_CONVERTER = register(24, "pulse-converter");
    public static final ObjectType EVENT_LOG = register(25, "event-log");
    public static final ObjectType GLOBAL_GROUP = register(26, "global-group");
    public static final ObjectType TREND_LOG_MULTIPLE = register(27, "trend-log-multiple");
    public static final ObjectType LOAD_CONTROL = register(28, "load-control");
    public static final ObjectType STRUCTURED_VIEW = register(29, "structured-view");
    public static final ObjectType ACCESS_DOOR = register(30, "access-door");
    public static final ObjectType TIMER = register(31, "timer");
    public static final ObjectType ACCESS_CREDENTIAL = register(32, "access-credential");
    public static final ObjectType ACCESS_POINT = register(33, "access-point");
    public static final ObjectType ACCESS_RIGHTS = register(34, "access-rights");
    public static final ObjectType ACCESS_USER = register(35, "access-user");
    public static final ObjectType ACCESS_ZONE = register(36, "access-zone");
    public static final ObjectType CREDENTIAL_DATA_INPUT = register(37, "credential-data-input");
    public static final ObjectType NETWORK_SECURITY = register(38, "network-security");
    public static final ObjectType BITSTRING_VALUE = register(39, "bitstring-value");
    public static final ObjectType CHARACTERSTRING_VALUE = register(40, "characterstring-value");
    public static final ObjectType DATE_PATTERN_VALUE = register(41, "date-pattern-value");
    public static final ObjectType DATE_VALUE = register(42, "date-value");
    public static final ObjectType DATETIME_PATTERN_VALUE = register(43, "datetime-pattern-value");
    public static final ObjectType DATETIME_VALUE = register(44, "datetime-value");
    public static final ObjectType INTEGER_VALUE = register(45, "integer-value");
    public static final ObjectType LARGE_ANALOG_VALUE = register(46, "large-analog-value");
    public static final ObjectType OCTETSTRING_VALUE = register(47, "octetstring-value");
    public static final ObjectType POSITIVE_INTEGER_VALUE = register(48, "positive-integer-value");
    public static final ObjectType TIME_PATTERN_VALUE = register(49, "time-pattern-value");
    public static final ObjectType TIME_VALUE = register(50, "time-value");
    public static final ObjectType NOTIFICATION_FORWARDER = register(51, "notification-forwarder");
    public static final ObjectType ALERT_ENROLLMENT = register(52, "alert-enrollment");
    public static final ObjectType CHANNEL = register(53, "channel");
    public static final ObjectType LIGHTING_OUTPUT = register(54, "lighting-output");
    public static final ObjectType BINARY_LIGHTING_OUTPUT = register(55, "binary-lighting-output");
    public static final ObjectType NETWORK_PORT = register(56, "network-port");
    public static final ObjectType ELEVATOR_GROUP = register(57, "elevator-group");
    public static final ObjectType ESCALATOR = register(58, "escalator");
    public static final ObjectType LIFT = register(59, "lift");
    public static final ObjectType STAGING = register(60, "staging");
    public static final ObjectType AUDIT_LOG = register(61, "audit-log");
    public static final ObjectType AUDIT_REPORTER = register(62, "audit-reporter");
    public static final ObjectType COLOR = register(63, "color");
    public static final ObjectType COLOR_TEMPERATURE = register(64, "color-temperature");

    /**
     * The wire number, written by both encode methods and used as the lookup key in valueOf.
     */
    private final int number;
    /**
     * Either the registered hyphenated name or the generated proprietary-value-N, and returned
     * unchanged by both bacnetName and toString.
     */
    private final String bacnetName;

    private ObjectType(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Builds the instance and indexes it in one step; put would replace an earlier entry with the
     * same number, so each number must appear once, as it does in the list above.
     */
    private static ObjectType register(final int number, final String bacnetName) {
        final ObjectType value = new ObjectType(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Example: valueOf(8) returns the DEVICE singleton. valueOf(128) finds nothing and returns a
     * new ObjectType named proprietary-value-128 that is not stored, so a second valueOf(128)
     * gives a different object. Because equals is not overridden, the two are unequal, and only
     * registered types can be compared by identity.
     */
    public static ObjectType valueOf(final int number) {
        final ObjectType known = BY_NUMBER.get(number);
        return known != null ? known : new ObjectType(number, "proprietary-value-" + number);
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

    /**
     * Same number as the plain encode, but written under the given context tag so it can be told
     * apart from other fields; the reader must call decode(buffer, contextTagNumber) with the same
     * tag.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    /**
     * The decoded value is cast to int before lookup, so a registered number maps to its constant
     * and any other becomes a proprietary-value instance.
     */
    public static ObjectType decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static ObjectType decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    /**
     * Returns the stored name, so unknown numbers print as proprietary-value-N rather than
     * failing.
     */
    @Override
    public String toString() {
        return bacnetName;
    }
}
