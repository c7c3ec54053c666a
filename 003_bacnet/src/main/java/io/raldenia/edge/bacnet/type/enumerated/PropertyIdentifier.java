/*
 * Turns BACnet property identifier numbers into shared, immutable objects and moves them to and
 * from the wire as enumerated values. During class initialisation each constant's initializer
 * calls register, which builds the object and stores it in the shared BY_NUMBER map. valueOf reads
 * that map and falls back to building a new object when a number has no entry. encode wraps the
 * number in an Enumerated and delegates to it, and decode reads an Enumerated and routes its value
 * through valueOf. equals and hashCode look only at the number, so objects from either path mix
 * freely in hash-based collections.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code PropertyIdentifier} — the named properties of BACnet objects.
 * Known identifiers are exposed as static members; {@link #valueOf(int)}
 * returns the registered constant when the number matches one, otherwise an
 * instance named {@code "unnamed-value-{number}"}, which compares equal to
 * other instances with the same number.
 */
public final class PropertyIdentifier implements Encodable, EnumeratedValue {

    /**
     * Must stay declared above every constant, because static initializers run in textual order.
     * If it came later, each register call would find this field still null, and class
     * initialisation would fail with an ExceptionInInitializerError. Only register adds entries,
     * and register runs only from the constant initializers below, so the map stops changing once
     * the class is initialised. valueOf never inserts, so decoding many unknown numbers does not
     * grow it. ConcurrentHashMap lets valueOf and decode read it from many threads without extra
     * locking.
     */
    private static final Map<Integer, PropertyIdentifier> BY_NUMBER = new ConcurrentHashMap<>();

    /**
     * Each constant line calls register exactly once, so the field and the map entry hold the very
     * same object. That is why valueOf(0) returns ACKED_TRANSITIONS itself, and a registered
     * result can even be compared with ==. The second string is the hyphenated text that toString
     * and bacnetName later return, not the Java field name. Changing it changes log output and
     * bacnetName results, but not encoding or equality, which use the number alone.
     */
    public static final PropertyIdentifier ACKED_TRANSITIONS = register(0, "acked-transitions");
    public static final PropertyIdentifier ACK_REQUIRED = register(1, "ack-required");
    public static final PropertyIdentifier ACTION = register(2, "action");
    public static final PropertyIdentifier ACTION_TEXT = register(3, "action-text");
    public static final PropertyIdentifier ACTIVE_TEXT = register(4, "active-text");
    public static final PropertyIdentifier ACTIVE_VT_SESSIONS = register(5, "active-vt-sessions");
    public static final PropertyIdentifier ALARM_VALUE = register(6, "alarm-value");
    public static final PropertyIdentifier ALARM_VALUES = register(7, "alarm-values");
    public static final PropertyIdentifier ALL = register(8, "all");
    public static final PropertyIdentifier ALL_WRITES_SUCCESSFUL = register(9, "all-writes-successful");
    public static final PropertyIdentifier APDU_SEGMENT_TIMEOUT = register(10, "apdu-segment-timeout");
    public static final PropertyIdentifier APDU_TIMEOUT = register(11, "apdu-timeout");
    public static final PropertyIdentifier APPLICATION_SOFTWARE_VERSION = register(12, "application-software-version");
    public static final PropertyIdentifier ARCHIVE = register(13, "archive");
    public static final PropertyIdentifier BIAS = register(14, "bias");
    public static final PropertyIdentifier CHANGE_OF_STATE_COUNT = register(15, "change-of-state-count");
    public static final PropertyIdentifier CHANGE_OF_STATE_TIME = register(16, "change-of-state-time");
    /**
     * Because the next registration skips 18, valueOf(18) finds no entry and builds a fresh object
     * with number 18 on every call. That object still encodes as 18 and decodes back to an equal,
     * though not identical, object. The round trip through encode and decode therefore keeps the
     * value and loses only object identity.
     */
    public static final PropertyIdentifier NOTIFICATION_CLASS = register(17, "notification-class");
    // 18 left unassigned
    public static final PropertyIdentifier CONTROLLED_VARIABLE_REFERENCE = register(19, "controlled-variable-reference");
    /**
     * Declaration order does not affect lookups unless two register calls pass the same number,
     * because BY_NUMBER is keyed by number and not by position. The constants are objects rather
     * than compile-time constants or enum members, so they cannot serve as switch case labels.
     * Code that branches on a property identifier has to use equals or compare number() values
     * instead.
     */
    public static final PropertyIdentifier CONTROLLED_VARIABLE_UNITS = register(20, "controlled-variable-units");
    public static final PropertyIdentifier CONTROLLED_VARIABLE_VALUE = register(21, "controlled-variable-value");
    public static final PropertyIdentifier COV_INCREMENT = register(22, "cov-increment");
    public static final PropertyIdentifier DATE_LIST = register(23, "date-list");
    public static final PropertyIdentifier DAYLIGHT_SAVINGS_STATUS = register(24, "daylight-savings-status");
    public static final PropertyIdentifier DEADBAND = register(25, "deadband");
    public static final PropertyIdentifier DERIVATIVE_CONSTANT = register(26, "derivative-constant");
    public static final PropertyIdentifier DERIVATIVE_CONSTANT_UNITS = register(27, "derivative-constant-units");
    public static final PropertyIdentifier DESCRIPTION = register(28, "description");
    public static final PropertyIdentifier DESCRIPTION_OF_HALT = register(29, "description-of-halt");
    public static final PropertyIdentifier DEVICE_ADDRESS_BINDING = register(30, "device-address-binding");
    public static final PropertyIdentifier DEVICE_TYPE = register(31, "device-type");
    public static final PropertyIdentifier EFFECTIVE_PERIOD = register(32, "effective-period");
    public static final PropertyIdentifier ELAPSED_ACTIVE_TIME = register(33, "elapsed-active-time");
    public static final PropertyIdentifier ERROR_LIMIT = register(34, "error-limit");
    public static final PropertyIdentifier EVENT_ENABLE = register(35, "event-enable");
    public static final PropertyIdentifier EVENT_STATE = register(36, "event-state");
    public static final PropertyIdentifier EVENT_TYPE = register(37, "event-type");
    public static final PropertyIdentifier EXCEPTION_SCHEDULE = register(38, "exception-schedule");
    public static final PropertyIdentifier FAULT_VALUES = register(39, "fault-values");
    public static final PropertyIdentifier FEEDBACK_VALUE = register(40, "feedback-value");
    public static final PropertyIdentifier FILE_ACCESS_METHOD = register(41, "file-access-method");
    public static final PropertyIdentifier FILE_SIZE = register(42, "file-size");
    public static final PropertyIdentifier FILE_TYPE = register(43, "file-type");
    public static final PropertyIdentifier FIRMWARE_REVISION = register(44, "firmware-revision");
    public static final PropertyIdentifier HIGH_LIMIT = register(45, "high-limit");
    public static final PropertyIdentifier INACTIVE_TEXT = register(46, "inactive-text");
    public static final PropertyIdentifier IN_PROCESS = register(47, "in-process");
    public static final PropertyIdentifier INSTANCE_OF = register(48, "instance-of");
    public static final PropertyIdentifier INTEGRAL_CONSTANT = register(49, "integral-constant");
    public static final PropertyIdentifier INTEGRAL_CONSTANT_UNITS = register(50, "integral-constant-units");
    public static final PropertyIdentifier ISSUE_CONFIRMED_NOTIFICATIONS = register(51, "issue-confirmed-notifications");
    public static final PropertyIdentifier LIMIT_ENABLE = register(52, "limit-enable");
    public static final PropertyIdentifier LIST_OF_GROUP_MEMBERS = register(53, "list-of-group-members");
    public static final PropertyIdentifier LIST_OF_OBJECT_PROPERTY_REFERENCES = register(54, "list-of-object-property-references");
    public static final PropertyIdentifier LIST_OF_SESSION_KEYS = register(55, "list-of-session-keys");
    public static final PropertyIdentifier LOCAL_DATE = register(56, "local-date");
    public static final PropertyIdentifier LOCAL_TIME = register(57, "local-time");
    public static final PropertyIdentifier LOCATION = register(58, "location");
    public static final PropertyIdentifier LOW_LIMIT = register(59, "low-limit");
    public static final PropertyIdentifier MANIPULATED_VARIABLE_REFERENCE = register(60, "manipulated-variable-reference");
    public static final PropertyIdentifier MAXIMUM_OUTPUT = register(61, "maximum-output");
    public static final PropertyIdentifier MAX_APDU_LENGTH_ACCEPTED = register(62, "max-apdu-length-accepted");
    public static final PropertyIdentifier MAX_INFO_FRAMES = register(63, "max-info-frames");
    public static final PropertyIdentifier MAX_MASTER = register(64, "max-master");
    /**
     * An alias, not a registration: MAX_MANAGER holds the same object as MAX_MASTER, so number 64
     * still has a single map entry. MAX_MANAGER == MAX_MASTER is true, and valueOf(64) returns
     * that shared object. MAX_MANAGER.toString() and MAX_MANAGER.bacnetName() both return
     * "max-master", so the alias name never shows up in text output. Because the alias consumes no
     * number, numbering continues at 65 on the next line without a gap.
     */
    public static final PropertyIdentifier MAX_MANAGER = MAX_MASTER;
    public static final PropertyIdentifier MAX_PRES_VALUE = register(65, "max-pres-value");
    public static final PropertyIdentifier MINIMUM_OFF_TIME = register(66, "minimum-off-time");
    public static final PropertyIdentifier MINIMUM_ON_TIME = register(67, "minimum-on-time");
    public static final PropertyIdentifier MINIMUM_OUTPUT = register(68, "minimum-output");
    public static final PropertyIdentifier MIN_PRES_VALUE = register(69, "min-pres-value");
    public static final PropertyIdentifier MODEL_NAME = register(70, "model-name");
    public static final PropertyIdentifier MODIFICATION_DATE = register(71, "modification-date");
    public static final PropertyIdentifier NOTIFY_TYPE = register(72, "notify-type");
    public static final PropertyIdentifier NUMBER_OF_APDU_RETRIES = register(73, "number-of-apdu-retries");
    public static final PropertyIdentifier NUMBER_OF_STATES = register(74, "number-of-states");
    public static final PropertyIdentifier OBJECT_IDENTIFIER = register(75, "object-identifier");
    public static final PropertyIdentifier OBJECT_LIST = register(76, "object-list");
    public static final PropertyIdentifier OBJECT_NAME = register(77, "object-name");
    public static final PropertyIdentifier OBJECT_PROPERTY_REFERENCE = register(78, "object-property-reference");
    public static final PropertyIdentifier OBJECT_TYPE = register(79, "object-type");
    public static final PropertyIdentifier OPTIONAL = register(80, "optional");
    public static final PropertyIdentifier OUT_OF_SERVICE = register(81, "out-of-service");
    public static final PropertyIdentifier OUTPUT_UNITS = register(82, "output-units");
    public static final PropertyIdentifier EVENT_PARAMETERS = register(83, "event-parameters");
    public static final PropertyIdentifier POLARITY = register(84, "polarity");
    /**
     * Worked example with this constant. encode builds an Enumerated from 85 and lets it write to
     * the buffer. decode reads that Enumerated back, casts its value to int and calls valueOf(85),
     * which finds this entry. The decoded result is therefore this exact object: it is ==
     * PRESENT_VALUE as well as equal to it, its hash code is 85, and toString yields
     * "present-value".
     */
    public static final PropertyIdentifier PRESENT_VALUE = register(85, "present-value");
    public static final PropertyIdentifier PRIORITY = register(86, "priority");
    public static final PropertyIdentifier PRIORITY_ARRAY = register(87, "priority-array");
    public static final PropertyIdentifier PRIORITY_FOR_WRITING = register(88, "priority-for-writing");
    public static final PropertyIdentifier PROCESS_IDENTIFIER = register(89, "process-identifier");
    public static final PropertyIdentifier PROGRAM_CHANGE = register(90, "program-change");
    public static final PropertyIdentifier PROGRAM_LOCATION = register(91, "program-location");
    public static final PropertyIdentifier PROGRAM_STATE = register(92, "program-state");
    public static final PropertyIdentifier PROPORTIONAL_CONSTANT = register(93, "proportional-constant");
    public static final PropertyIdentifier PROPORTIONAL_CONSTANT_UNITS = register(94, "proportional-constant-units");
    public static final PropertyIdentifier PROTOCOL_CONFORMANCE_CLASS = register(95, "protocol-conformance-class");
    public static final PropertyIdentifier PROTOCOL_OBJECT_TYPES_SUPPORTED = register(96, "protocol-object-types-supported");
    public static final PropertyIdentifier PROTOCOL_SERVICES_SUPPORTED = register(97, "protocol-services-supported");
    public static final PropertyIdentifier PROTOCOL_VERSION = register(98, "protocol-version");
    public static final PropertyIdentifier READ_ONLY = register(99, "read-only");
    public static final PropertyIdentifier REASON_FOR_HALT = register(100, "reason-for-halt");
    public static final PropertyIdentifier RECIPIENT = register(101, "recipient");
    public static final PropertyIdentifier RECIPIENT_LIST = register(102, "recipient-list");
    public static final PropertyIdentifier RELIABILITY = register(103, "reliability");
    public static final PropertyIdentifier RELINQUISH_DEFAULT = register(104, "relinquish-default");
    public static final PropertyIdentifier REQUIRED = register(105, "required");
    public static final PropertyIdentifier RESOLUTION = register(106, "resolution");
    public static final PropertyIdentifier SEGMENTATION_SUPPORTED = register(107, "segmentation-supported");
    public static final PropertyIdentifier SETPOINT = register(108, "setpoint");
    public static final PropertyIdentifier SETPOINT_REFERENCE = register(109, "setpoint-reference");
    public static final PropertyIdentifier STATE_TEXT = register(110, "state-text");
    public static final PropertyIdentifier STATUS_FLAGS = register(111, "status-flags");
    public static final PropertyIdentifier SYSTEM_STATUS = register(112, "system-status");
    public static final PropertyIdentifier TIME_DELAY = register(113, "time-delay");
    public static final PropertyIdentifier TIME_OF_ACTIVE_TIME_RESET = register(114, "time-of-active-time-reset");
    public static final PropertyIdentifier TIME_OF_STATE_COUNT_RESET = register(115, "time-of-state-count-reset");
    public static final PropertyIdentifier TIME_SYNCHRONIZATION_RECIPIENTS = register(116, "time-synchronization-recipients");
    public static final PropertyIdentifier UNITS = register(117, "units");
    public static final PropertyIdentifier UPDATE_INTERVAL = register(118, "update-interval");
    public static final PropertyIdentifier UTC_OFFSET = register(119, "utc-offset");
    public static final PropertyIdentifier VENDOR_IDENTIFIER = register(120, "vendor-identifier");
    public static final PropertyIdentifier VENDOR_NAME = register(121, "vendor-name");
    public static final PropertyIdentifier VT_CLASSES_SUPPORTED = register(122, "vt-classes-supported");
    public static final PropertyIdentifier WEEKLY_SCHEDULE = register(123, "weekly-schedule");
    public static final PropertyIdentifier ATTEMPTED_SAMPLES = register(124, "attempted-samples");
    public static final PropertyIdentifier AVERAGE_VALUE = register(125, "average-value");
    public static final PropertyIdentifier BUFFER_SIZE = register(126, "buffer-size");
    public static final PropertyIdentifier CLIENT_COV_INCREMENT = register(127, "client-cov-increment");
    public static final PropertyIdentifier COV_RESUBSCRIPTION_INTERVAL = register(128, "cov-resubscription-interval");
    public static final PropertyIdentifier CURRENT_NOTIFY_TIME = register(129, "current-notify-time");
    public static final PropertyIdentifier EVENT_TIME_STAMPS = register(130, "event-time-stamps");
    public static final PropertyIdentifier LOG_BUFFER = register(131, "log-buffer");
    public static final PropertyIdentifier LOG_DEVICE_OBJECT_PROPERTY = register(132, "log-device-object-property");
    public static final PropertyIdentifier ENABLE = register(133, "enable");
    public static final PropertyIdentifier LOG_INTERVAL = register(134, "log-interval");
    public static final PropertyIdentifier MAXIMUM_VALUE = register(135, "maximum-value");
    public static final PropertyIdentifier MINIMUM_VALUE = register(136, "minimum-value");
    public static final PropertyIdentifier NOTIFICATION_THRESHOLD = register(137, "notification-threshold");
    public static final PropertyIdentifier PREVIOUS_NOTIFY_TIME = register(138, "previous-notify-time");
    public static final PropertyIdentifier PROTOCOL_REVISION = register(139, "protocol-revision");
    public static final PropertyIdentifier RECORDS_SINCE_NOTIFICATION = register(140, "records-since-notification");
    public static final PropertyIdentifier RECORD_COUNT = register(141, "record-count");
    public static final PropertyIdentifier START_TIME = register(142, "start-time");
    public static final PropertyIdentifier STOP_TIME = register(143, "stop-time");
    public static final PropertyIdentifier STOP_WHEN_FULL = register(144, "stop-when-full");
    public static final PropertyIdentifier TOTAL_RECORD_COUNT = register(145, "total-record-count");
    public static final PropertyIdentifier VALID_SAMPLES = register(146, "valid-samples");
    public static final PropertyIdentifier WINDOW_INTERVAL = register(147, "window-interval");
    public static final PropertyIdentifier WINDOW_SAMPLES = register(148, "window-samples");
    public static final PropertyIdentifier MAXIMUM_VALUE_TIMESTAMP = register(149, "maximum-value-timestamp");
    public static final PropertyIdentifier MINIMUM_VALUE_TIMESTAMP = register(150, "minimum-value-timestamp");
    public static final PropertyIdentifier VARIANCE_VALUE = register(151, "variance-value");
    public static final PropertyIdentifier ACTIVE_COV_SUBSCRIPTIONS = register(152, "active-cov-subscriptions");
    public static final PropertyIdentifier BACKUP_FAILURE_TIMEOUT = register(153, "backup-failure-timeout");
    public static final PropertyIdentifier CONFIGURATION_FILES = register(154, "configuration-files");
    public static final PropertyIdentifier DATABASE_REVISION = register(155, "database-revision");
    public static final PropertyIdentifier DIRECT_READING = register(156, "direct-reading");
    public static final PropertyIdentifier LAST_RESTORE_TIME = register(157, "last-restore-time");
    public static final PropertyIdentifier MAINTENANCE_REQUIRED = register(158, "maintenance-required");
    public static final PropertyIdentifier MEMBER_OF = register(159, "member-of");
    public static final PropertyIdentifier MODE = register(160, "mode");
    public static final PropertyIdentifier OPERATION_EXPECTED = register(161, "operation-expected");
    public static final PropertyIdentifier SETTING = register(162, "setting");
    public static final PropertyIdentifier SILENCED = register(163, "silenced");
    public static final PropertyIdentifier TRACKING_VALUE = register(164, "tracking-value");
    public static final PropertyIdentifier ZONE_MEMBERS = register(165, "zone-members");
    public static final PropertyIdentifier LIFE_SAFETY_ALARM_VALUES = register(166, "life-safety-alarm-values");
    public static final PropertyIdentifier MAX_SEGMENTS_ACCEPTED = register(167, "max-segments-accepted");
    public static final PropertyIdentifier PROFILE_NAME = register(168, "profile-name");
    public static final PropertyIdentifier AUTO_SLAVE_DISCOVERY = register(169, "auto-slave-discovery");
    public static final PropertyIdentifier MANUAL_SLAVE_ADDRESS_BINDING = register(170, "manual-slave-address-binding");
    public static final PropertyIdentifier SLAVE_ADDRESS_BINDING = register(171, "slave-address-binding");
    public static final PropertyIdentifier SLAVE_PROXY_ENABLE = register(172, "slave-proxy-enable");
    public static final PropertyIdentifier LAST_NOTIFY_RECORD = register(173, "last-notify-record");
    public static final PropertyIdentifier SCHEDULE_DEFAULT = register(174, "schedule-default");
    public static final PropertyIdentifier ACCEPTED_MODES = register(175, "accepted-modes");
    public static final PropertyIdentifier ADJUST_VALUE = register(176, "adjust-value");
    public static final PropertyIdentifier COUNT = register(177, "count");
    public static final PropertyIdentifier COUNT_BEFORE_CHANGE = register(178, "count-before-change");
    public static final PropertyIdentifier COUNT_CHANGE_TIME = register(179, "count-change-time");
    public static final PropertyIdentifier COV_PERIOD = register(180, "cov-period");
    public static final PropertyIdentifier INPUT_REFERENCE = register(181, "input-reference");
    public static final PropertyIdentifier LIMIT_MONITORING_INTERVAL = register(182, "limit-monitoring-interval");
    public static final PropertyIdentifier LOGGING_OBJECT = register(183, "logging-object");
    public static final PropertyIdentifier LOGGING_RECORD = register(184, "logging-record");
    public static final PropertyIdentifier PRESCALE = register(185, "prescale");
    public static final PropertyIdentifier PULSE_RATE = register(186, "pulse-rate");
    public static final PropertyIdentifier SCALE = register(187, "scale");
    public static final PropertyIdentifier SCALE_FACTOR = register(188, "scale-factor");
    public static final PropertyIdentifier UPDATE_TIME = register(189, "update-time");
    public static final PropertyIdentifier VALUE_BEFORE_CHANGE = register(190, "value-before-change");
    public static final PropertyIdentifier VALUE_SET = register(191, "value-set");
    public static final PropertyIdentifier VALUE_CHANGE_TIME = register(192, "value-change-time");
    public static final PropertyIdentifier ALIGN_INTERVALS = register(193, "align-intervals");
    // 194 left unassigned
    public static final PropertyIdentifier INTERVAL_OFFSET = register(195, "interval-offset");
    public static final PropertyIdentifier LAST_RESTART_REASON = register(196, "last-restart-reason");
    public static final PropertyIdentifier LOGGING_TYPE = register(197, "logging-type");
    // 198..201 left unassigned
    public static final PropertyIdentifier RESTART_NOTIFICATION_RECIPIENTS = register(202, "restart-notification-recipients");
    /**
     * A number inside one of the skipped ranges, such as 200, gets no special treatment in the
     * code. valueOf(200) behaves like any unmatched number and returns a new object each time. Two
     * such calls give distinct objects that are equal to each other and share hash code 200.
     * Neither is equal to any constant, so comparing one with a neighbour such as
     * TIME_OF_DEVICE_RESTART (203) returns false.
     */
    public static final PropertyIdentifier TIME_OF_DEVICE_RESTART = register(203, "time-of-device-restart");
    public static final PropertyIdentifier TIME_SYNCHRONIZATION_INTERVAL = register(204, "time-synchronization-interval");
    public static final PropertyIdentifier TRIGGER = register(205, "trigger");
    public static final PropertyIdentifier UTC_TIME_SYNCHRONIZATION_RECIPIENTS = register(206, "utc-time-synchronization-recipients");
    public static final PropertyIdentifier NODE_SUBTYPE = register(207, "node-subtype");
    public static final PropertyIdentifier NODE_TYPE = register(208, "node-type");
    public static final PropertyIdentifier STRUCTURED_OBJECT_LIST = register(209, "structured-object-list");
    public static final PropertyIdentifier SUBORDINATE_ANNOTATIONS = register(210, "subordinate-annotations");
    public static final PropertyIdentifier SUBORDINATE_LIST = register(211, "subordinate-list");
    public static final PropertyIdentifier ACTUAL_SHED_LEVEL = register(212, "actual-shed-level");
    public static final PropertyIdentifier DUTY_WINDOW = register(213, "duty-window");
    public static final PropertyIdentifier EXPECTED_SHED_LEVEL = register(214, "expected-shed-level");
    public static final PropertyIdentifier FULL_DUTY_BASELINE = register(215, "full-duty-baseline");
    // 216, 217 left unassigned
    public static final PropertyIdentifier REQUESTED_SHED_LEVEL = register(218, "requested-shed-level");
    public static final PropertyIdentifier SHED_DURATION = register(219, "shed-duration");
    public static final PropertyIdentifier SHED_LEVEL_DESCRIPTIONS = register(220, "shed-level-descriptions");
    public static final PropertyIdentifier SHED_LEVELS = register(221, "shed-levels");
    /**
     * Objects built for skipped numbers still work as keys next to constants in a HashMap or
     * HashSet. An object from valueOf(223) hashes to 223, so it occupies its own slot. A later
     * valueOf(223) builds a different object, but that object finds the stored entry because
     * equality compares numbers only.
     */
    public static final PropertyIdentifier STATE_DESCRIPTION = register(222, "state-description");
    // 223..225 left unassigned
    public static final PropertyIdentifier DOOR_ALARM_STATE = register(226, "door-alarm-state");
    public static final PropertyIdentifier DOOR_EXTENDED_PULSE_TIME = register(227, "door-extended-pulse-time");
    public static final PropertyIdentifier DOOR_MEMBERS = register(228, "door-members");
    public static final PropertyIdentifier DOOR_OPEN_TOO_LONG_TIME = register(229, "door-open-too-long-time");
    public static final PropertyIdentifier DOOR_PULSE_TIME = register(230, "door-pulse-time");
    public static final PropertyIdentifier DOOR_STATUS = register(231, "door-status");
    public static final PropertyIdentifier DOOR_UNLOCK_DELAY_TIME = register(232, "door-unlock-delay-time");
    public static final PropertyIdentifier LOCK_STATUS = register(233, "lock-status");
    public static final PropertyIdentifier MASKED_ALARM_VALUES = register(234, "masked-alarm-values");
    public static final PropertyIdentifier SECURED_STATUS = register(235, "secured-status");
    // 236..243 left unassigned
    public static final PropertyIdentifier ABSENTEE_LIMIT = register(244, "absentee-limit");
    public static final PropertyIdentifier ACCESS_ALARM_EVENTS = register(245, "access-alarm-events");
    public static final PropertyIdentifier ACCESS_DOORS = register(246, "access-doors");
    public static final PropertyIdentifier ACCESS_EVENT = register(247, "access-event");
    public static final PropertyIdentifier ACCESS_EVENT_AUTHENTICATION_FACTOR = register(248, "access-event-authentication-factor");
    public static final PropertyIdentifier ACCESS_EVENT_CREDENTIAL = register(249, "access-event-credential");
    public static final PropertyIdentifier ACCESS_EVENT_TIME = register(250, "access-event-time");
    public static final PropertyIdentifier ACCESS_TRANSACTION_EVENTS = register(251, "access-transaction-events");
    public static final PropertyIdentifier ACCOMPANIMENT = register(252, "accompaniment");
    public static final PropertyIdentifier ACCOMPANIMENT_TIME = register(253, "accompaniment-time");
    public static final PropertyIdentifier ACTIVATION_TIME = register(254, "activation-time");
    public static final PropertyIdentifier ACTIVE_AUTHENTICATION_POLICY = register(255, "active-authentication-policy");
    public static final PropertyIdentifier ASSIGNED_ACCESS_RIGHTS = register(256, "assigned-access-rights");
    public static final PropertyIdentifier AUTHENTICATION_FACTORS = register(257, "authentication-factors");
    public static final PropertyIdentifier AUTHENTICATION_POLICY_LIST = register(258, "authentication-policy-list");
    public static final PropertyIdentifier AUTHENTICATION_POLICY_NAMES = register(259, "authentication-policy-names");
    public static final PropertyIdentifier AUTHENTICATION_STATUS = register(260, "authentication-status");
    public static final PropertyIdentifier AUTHORIZATION_MODE = register(261, "authorization-mode");
    public static final PropertyIdentifier BELONGS_TO = register(262, "belongs-to");
    public static final PropertyIdentifier CREDENTIAL_DISABLE = register(263, "credential-disable");
    public static final PropertyIdentifier CREDENTIAL_STATUS = register(264, "credential-status");
    public static final PropertyIdentifier CREDENTIALS = register(265, "credentials");
    public static final PropertyIdentifier CREDENTIALS_IN_ZONE = register(266, "credentials-in-zone");
    public static final PropertyIdentifier DAYS_REMAINING = register(267, "days-remaining");
    public static final PropertyIdentifier ENTRY_POINTS = register(268, "entry-points");
    public static final PropertyIdentifier EXIT_POINTS = register(269, "exit-points");
    public static final PropertyIdentifier EXPIRATION_TIME = register(270, "expiration-time");
    public static final PropertyIdentifier EXTENDED_TIME_ENABLE = register(271, "extended-time-enable");
    public static final PropertyIdentifier FAILED_ATTEMPT_EVENTS = register(272, "failed-attempt-events");
    public static final PropertyIdentifier FAILED_ATTEMPTS = register(273, "failed-attempts");
    public static final PropertyIdentifier FAILED_ATTEMPTS_TIME = register(274, "failed-attempts-time");
    public static final PropertyIdentifier LAST_ACCESS_EVENT = register(275, "last-access-event");
    public static final PropertyIdentifier LAST_ACCESS_POINT = register(276, "last-access-point");
    public static final PropertyIdentifier LAST_CREDENTIAL_ADDED = register(277, "last-credential-added");
    public static final PropertyIdentifier LAST_CREDENTIAL_ADDED_TIME = register(278, "last-credential-added-time");
    public static final PropertyIdentifier LAST_CREDENTIAL_REMOVED = register(279, "last-credential-removed");
    public static final PropertyIdentifier LAST_CREDENTIAL_REMOVED_TIME = register(280, "last-credential-removed-time");
    public static final PropertyIdentifier LAST_USE_TIME = register(281, "last-use-time");
    public static final PropertyIdentifier LOCKOUT = register(282, "lockout");
    public static final PropertyIdentifier LOCKOUT_RELINQUISH_TIME = register(283, "lockout-relinquish-time");
    public static final PropertyIdentifier MASTER_EXEMPTION = register(284, "master-exemption");
    public static final PropertyIdentifier MAX_FAILED_ATTEMPTS = register(285, "max-failed-attempts");
    public static final PropertyIdentifier MEMBERS = register(286, "members");
    public static final PropertyIdentifier MUSTER_POINT = register(287, "muster-point");
    public static final PropertyIdentifier NEGATIVE_ACCESS_RULES = register(288, "negative-access-rules");
    public static final PropertyIdentifier NUMBER_OF_AUTHENTICATION_POLICIES = register(289, "number-of-authentication-policies");
    public static final PropertyIdentifier OCCUPANCY_COUNT = register(290, "occupancy-count");
    public static final PropertyIdentifier OCCUPANCY_COUNT_ADJUST = register(291, "occupancy-count-adjust");
    public static final PropertyIdentifier OCCUPANCY_COUNT_ENABLE = register(292, "occupancy-count-enable");
    public static final PropertyIdentifier OCCUPANCY_EXEMPTION = register(293, "occupancy-exemption");
    public static final PropertyIdentifier OCCUPANCY_LOWER_LIMIT = register(294, "occupancy-lower-limit");
    public static final PropertyIdentifier OCCUPANCY_LOWER_LIMIT_ENFORCED = register(295, "occupancy-lower-limit-enforced");
    public static final PropertyIdentifier OCCUPANCY_STATE = register(296, "occupancy-state");
    public static final PropertyIdentifier OCCUPANCY_UPPER_LIMIT = register(297, "occupancy-upper-limit");
    public static final PropertyIdentifier OCCUPANCY_UPPER_LIMIT_ENFORCED = register(298, "occupancy-upper-limit-enforced");
    public static final PropertyIdentifier PASSBACK_EXEMPTION = register(299, "passback-exemption");
    public static final PropertyIdentifier PASSBACK_MODE = register(300, "passback-mode");
    public static final PropertyIdentifier PASSBACK_TIMEOUT = register(301, "passback-timeout");
    public static final PropertyIdentifier POSITIVE_ACCESS_RULES = register(302, "positive-access-rules");
    public static final PropertyIdentifier REASON_FOR_DISABLE = register(303, "reason-for-disable");
    public static final PropertyIdentifier SUPPORTED_FORMATS = register(304, "supported-formats");
    public static final PropertyIdentifier SUPPORTED_FORMAT_CLASSES = register(305, "supported-format-classes");
    public static final PropertyIdentifier THREAT_AUTHORITY = register(306, "threat-authority");
    public static final PropertyIdentifier THREAT_LEVEL = register(307, "threat-level");
    public static final PropertyIdentifier TRACE_FLAG = register(308, "trace-flag");
    public static final PropertyIdentifier TRANSACTION_NOTIFICATION_CLASS = register(309, "transaction-notification-class");
    public static final PropertyIdentifier USER_EXTERNAL_IDENTIFIER = register(310, "user-external-identifier");
    public static final PropertyIdentifier USER_INFORMATION_REFERENCE = register(311, "user-information-reference");
    // 312..316 left unassigned
    public static final PropertyIdentifier USER_NAME = register(317, "user-name");
    public static final PropertyIdentifier USER_TYPE = register(318, "user-type");
    public static final PropertyIdentifier USES_REMAINING = register(319, "uses-remaining");
    public static final PropertyIdentifier ZONE_FROM = register(320, "zone-from");
    public static final PropertyIdentifier ZONE_TO = register(321, "zone-to");
    public static final PropertyIdentifier ACCESS_EVENT_TAG = register(322, "access-event-tag");
    public static final PropertyIdentifier GLOBAL_IDENTIFIER = register(323, "global-identifier");
    // 324..325 left unassigned
    public static final PropertyIdentifier VERIFICATION_TIME = register(326, "verification-time");
    public static final PropertyIdentifier BASE_DEVICE_SECURITY_POLICY = register(327, "base-device-security-policy");
    public static final PropertyIdentifier DISTRIBUTION_KEY_REVISION = register(328, "distribution-key-revision");
    public static final PropertyIdentifier DO_NOT_HIDE = register(329, "do-not-hide");
    public static final PropertyIdentifier KEY_SETS = register(330, "key-sets");
    public static final PropertyIdentifier LAST_KEY_SERVER = register(331, "last-key-server");
    public static final PropertyIdentifier NETWORK_ACCESS_SECURITY_POLICIES = register(332, "network-access-security-policies");
    public static final PropertyIdentifier PACKET_REORDER_TIME = register(333, "packet-reorder-time");
    public static final PropertyIdentifier SECURITY_PDU_TIMEOUT = register(334, "security-pdu-timeout");
    public static final PropertyIdentifier SECURITY_TIME_WINDOW = register(335, "security-time-window");
    public static final PropertyIdentifier SUPPORTED_SECURITY_ALGORITHM = register(336, "supported-security-algorithm");
    public static final PropertyIdentifier UPDATE_KEY_SET_TIMEOUT = register(337, "update-key-set-timeout");
    public static final PropertyIdentifier BACKUP_AND_RESTORE_STATE = register(338, "backup-and-restore-state");
    public static final PropertyIdentifier BACKUP_PREPARATION_TIME = register(339, "backup-preparation-time");
    public static final PropertyIdentifier RESTORE_COMPLETION_TIME = register(340, "restore-completion-time");
    public static final PropertyIdentifier RESTORE_PREPARATION_TIME = register(341, "restore-preparation-time");
    public static final PropertyIdentifier BIT_MASK = register(342, "bit-mask");
    public static final PropertyIdentifier BIT_TEXT = register(343, "bit-text");
    public static final PropertyIdentifier IS_UTC = register(344, "is-utc");
    public static final PropertyIdentifier GROUP_MEMBERS = register(345, "group-members");
    public static final PropertyIdentifier GROUP_MEMBER_NAMES = register(346, "group-member-names");
    public static final PropertyIdentifier MEMBER_STATUS_FLAGS = register(347, "member-status-flags");
    public static final PropertyIdentifier REQUESTED_UPDATE_INTERVAL = register(348, "requested-update-interval");
    public static final PropertyIdentifier COVU_PERIOD = register(349, "covu-period");
    public static final PropertyIdentifier COVU_RECIPIENTS = register(350, "covu-recipients");
    public static final PropertyIdentifier EVENT_MESSAGE_TEXTS = register(351, "event-message-texts");
    public static final PropertyIdentifier EVENT_MESSAGE_TEXTS_CONFIG = register(352, "event-message-texts-config");
    public static final PropertyIdentifier EVENT_DETECTION_ENABLE = register(353, "event-detection-enable");
    public static final PropertyIdentifier EVENT_ALGORITHM_INHIBIT = register(354, "event-algorithm-inhibit");
    public static final PropertyIdentifier EVENT_ALGORITHM_INHIBIT_REF = register(355, "event-algorithm-inhibit-ref");
    public static final PropertyIdentifier TIME_DELAY_NORMAL = register(356, "time-delay-normal");
    public static final PropertyIdentifier RELIABILITY_EVALUATION_INHIBIT = register(357, "reliability-evaluation-inhibit");
    public static final PropertyIdentifier FAULT_PARAMETERS = register(358, "fault-parameters");
    public static final PropertyIdentifier FAULT_TYPE = register(359, "fault-type");
    public static final PropertyIdentifier LOCAL_FORWARDING_ONLY = register(360, "local-forwarding-only");
    public static final PropertyIdentifier PROCESS_IDENTIFIER_FILTER = register(361, "process-identifier-filter");
    public static final PropertyIdentifier SUBSCRIBED_RECIPIENTS = register(362, "subscribed-recipients");
    public static final PropertyIdentifier PORT_FILTER = register(363, "port-filter");
    public static final PropertyIdentifier AUTHORIZATION_EXEMPTIONS = register(364, "authorization-exemptions");
    public static final PropertyIdentifier ALLOW_GROUP_DELAY_INHIBIT = register(365, "allow-group-delay-inhibit");
    public static final PropertyIdentifier CHANNEL_NUMBER = register(366, "channel-number");
    public static final PropertyIdentifier CONTROL_GROUPS = register(367, "control-groups");
    public static final PropertyIdentifier EXECUTION_DELAY = register(368, "execution-delay");
    public static final PropertyIdentifier LAST_PRIORITY = register(369, "last-priority");
    public static final PropertyIdentifier WRITE_STATUS = register(370, "write-status");
    public static final PropertyIdentifier PROPERTY_LIST = register(371, "property-list");
    public static final PropertyIdentifier SERIAL_NUMBER = register(372, "serial-number");
    public static final PropertyIdentifier BLINK_WARN_ENABLE = register(373, "blink-warn-enable");
    public static final PropertyIdentifier DEFAULT_FADE_TIME = register(374, "default-fade-time");
    public static final PropertyIdentifier DEFAULT_RAMP_RATE = register(375, "default-ramp-rate");
    public static final PropertyIdentifier DEFAULT_STEP_INCREMENT = register(376, "default-step-increment");
    public static final PropertyIdentifier EGRESS_TIME = register(377, "egress-time");
    public static final PropertyIdentifier IN_PROGRESS = register(378, "in-progress");
    public static final PropertyIdentifier INSTANTANEOUS_POWER = register(379, "instantaneous-power");
    public static final PropertyIdentifier LIGHTING_COMMAND = register(380, "lighting-command");
    public static final PropertyIdentifier LIGHTING_COMMAND_DEFAULT_PRIORITY = register(381, "lighting-command-default-priority");
    public static final PropertyIdentifier MAX_ACTUAL_VALUE = register(382, "max-actual-value");
    public static final PropertyIdentifier MIN_ACTUAL_VALUE = register(383, "min-actual-value");
    public static final PropertyIdentifier POWER = register(384, "power");
    public static final PropertyIdentifier TRANSITION = register(385, "transition");
    public static final PropertyIdentifier EGRESS_ACTIVE = register(386, "egress-active");
    public static final PropertyIdentifier INTERFACE_VALUE = register(387, "interface-value");
    public static final PropertyIdentifier FAULT_HIGH_LIMIT = register(388, "fault-high-limit");
    public static final PropertyIdentifier FAULT_LOW_LIMIT = register(389, "fault-low-limit");
    public static final PropertyIdentifier LOW_DIFF_LIMIT = register(390, "low-diff-limit");
    public static final PropertyIdentifier STRIKE_COUNT = register(391, "strike-count");
    public static final PropertyIdentifier TIME_OF_STRIKE_COUNT_RESET = register(392, "time-of-strike-count-reset");
    public static final PropertyIdentifier DEFAULT_TIMEOUT = register(393, "default-timeout");
    public static final PropertyIdentifier INITIAL_TIMEOUT = register(394, "initial-timeout");
    public static final PropertyIdentifier LAST_STATE_CHANGE = register(395, "last-state-change");
    public static final PropertyIdentifier STATE_CHANGE_VALUES = register(396, "state-change-values");
    public static final PropertyIdentifier TIMER_RUNNING = register(397, "timer-running");
    public static final PropertyIdentifier TIMER_STATE = register(398, "timer-state");
    public static final PropertyIdentifier APDU_LENGTH = register(399, "apdu-length");
    public static final PropertyIdentifier IP_ADDRESS = register(400, "ip-address");
    public static final PropertyIdentifier IP_DEFAULT_GATEWAY = register(401, "ip-default-gateway");
    public static final PropertyIdentifier IP_DHCP_ENABLE = register(402, "ip-dhcp-enable");
    public static final PropertyIdentifier IP_DHCP_LEASE_TIME = register(403, "ip-dhcp-lease-time");
    public static final PropertyIdentifier IP_DHCP_LEASE_TIME_REMAINING = register(404, "ip-dhcp-lease-time-remaining");
    public static final PropertyIdentifier IP_DHCP_SERVER = register(405, "ip-dhcp-server");
    public static final PropertyIdentifier IP_DNS_SERVER = register(406, "ip-dns-server");
    public static final PropertyIdentifier BACNET_IP_GLOBAL_ADDRESS = register(407, "bacnet-ip-global-address");
    public static final PropertyIdentifier BACNET_IP_MODE = register(408, "bacnet-ip-mode");
    public static final PropertyIdentifier BACNET_IP_MULTICAST_ADDRESS = register(409, "bacnet-ip-multicast-address");
    public static final PropertyIdentifier BACNET_IP_NAT_TRAVERSAL = register(410, "bacnet-ip-nat-traversal");
    public static final PropertyIdentifier IP_SUBNET_MASK = register(411, "ip-subnet-mask");
    public static final PropertyIdentifier BACNET_IP_UDP_PORT = register(412, "bacnet-ip-udp-port");
    public static final PropertyIdentifier BBMD_ACCEPT_FD_REGISTRATIONS = register(413, "bbmd-accept-fd-registrations");
    public static final PropertyIdentifier BBMD_BROADCAST_DISTRIBUTION_TABLE = register(414, "bbmd-broadcast-distribution-table");
    public static final PropertyIdentifier BBMD_FOREIGN_DEVICE_TABLE = register(415, "bbmd-foreign-device-table");
    public static final PropertyIdentifier CHANGES_PENDING = register(416, "changes-pending");
    public static final PropertyIdentifier COMMAND = register(417, "command");
    public static final PropertyIdentifier FD_BBMD_ADDRESS = register(418, "fd-bbmd-address");
    public static final PropertyIdentifier FD_SUBSCRIPTION_LIFETIME = register(419, "fd-subscription-lifetime");
    public static final PropertyIdentifier LINK_SPEED = register(420, "link-speed");
    public static final PropertyIdentifier LINK_SPEEDS = register(421, "link-speeds");
    public static final PropertyIdentifier LINK_SPEED_AUTONEGOTIATE = register(422, "link-speed-autonegotiate");
    public static final PropertyIdentifier MAC_ADDRESS = register(423, "mac-address");
    public static final PropertyIdentifier NETWORK_INTERFACE_NAME = register(424, "network-interface-name");
    public static final PropertyIdentifier NETWORK_NUMBER = register(425, "network-number");
    public static final PropertyIdentifier NETWORK_NUMBER_QUALITY = register(426, "network-number-quality");
    public static final PropertyIdentifier NETWORK_TYPE = register(427, "network-type");
    public static final PropertyIdentifier ROUTING_TABLE = register(428, "routing-table");
    public static final PropertyIdentifier VIRTUAL_MAC_ADDRESS_TABLE = register(429, "virtual-mac-address-table");
    public static final PropertyIdentifier COMMAND_TIME_ARRAY = register(430, "command-time-array");
    public static final PropertyIdentifier CURRENT_COMMAND_PRIORITY = register(431, "current-command-priority");
    public static final PropertyIdentifier LAST_COMMAND_TIME = register(432, "last-command-time");
    public static final PropertyIdentifier VALUE_SOURCE = register(433, "value-source");
    public static final PropertyIdentifier VALUE_SOURCE_ARRAY = register(434, "value-source-array");
    public static final PropertyIdentifier BACNET_IPV6_MODE = register(435, "bacnet-ipv6-mode");
    public static final PropertyIdentifier IPV6_ADDRESS = register(436, "ipv6-address");
    public static final PropertyIdentifier IPV6_PREFIX_LENGTH = register(437, "ipv6-prefix-length");
    public static final PropertyIdentifier BACNET_IPV6_UDP_PORT = register(438, "bacnet-ipv6-udp-port");
    public static final PropertyIdentifier IPV6_DEFAULT_GATEWAY = register(439, "ipv6-default-gateway");
    public static final PropertyIdentifier BACNET_IPV6_MULTICAST_ADDRESS = register(440, "bacnet-ipv6-multicast-address");
    public static final PropertyIdentifier IPV6_DNS_SERVER = register(441, "ipv6-dns-server");
    public static final PropertyIdentifier IPV6_AUTO_ADDRESSING_ENABLE = register(442, "ipv6-auto-addressing-enable");
    public static final PropertyIdentifier IPV6_DHCP_LEASE_TIME = register(443, "ipv6-dhcp-lease-time");
    public static final PropertyIdentifier IPV6_DHCP_LEASE_TIME_REMAINING = register(444, "ipv6-dhcp-lease-time-remaining");
    public static final PropertyIdentifier IPV6_DHCP_SERVER = register(445, "ipv6-dhcp-server");
    public static final PropertyIdentifier IPV6_ZONE_INDEX = register(446, "ipv6-zone-index");
    public static final PropertyIdentifier ASSIGNED_LANDING_CALLS = register(447, "assigned-landing-calls");
    public static final PropertyIdentifier CAR_ASSIGNED_DIRECTION = register(448, "car-assigned-direction");
    public static final PropertyIdentifier CAR_DOOR_COMMAND = register(449, "car-door-command");
    public static final PropertyIdentifier CAR_DOOR_STATUS = register(450, "car-door-status");
    public static final PropertyIdentifier CAR_DOOR_TEXT = register(451, "car-door-text");
    public static final PropertyIdentifier CAR_DOOR_ZONE = register(452, "car-door-zone");
    public static final PropertyIdentifier CAR_DRIVE_STATUS = register(453, "car-drive-status");
    public static final PropertyIdentifier CAR_LOAD = register(454, "car-load");
    public static final PropertyIdentifier CAR_LOAD_UNITS = register(455, "car-load-units");
    public static final PropertyIdentifier CAR_MODE = register(456, "car-mode");
    public static final PropertyIdentifier CAR_MOVING_DIRECTION = register(457, "car-moving-direction");
    public static final PropertyIdentifier CAR_POSITION = register(458, "car-position");
    public static final PropertyIdentifier ELEVATOR_GROUP = register(459, "elevator-group");
    public static final PropertyIdentifier ENERGY_METER = register(460, "energy-meter");
    public static final PropertyIdentifier ENERGY_METER_REF = register(461, "energy-meter-ref");
    public static final PropertyIdentifier ESCALATOR_MODE = register(462, "escalator-mode");
    public static final PropertyIdentifier FAULT_SIGNALS = register(463, "fault-signals");
    public static final PropertyIdentifier FLOOR_TEXT = register(464, "floor-text");
    /**
     * Because valueOf allocates a new object for an unmatched number like 466 on every call, code
     * that decodes the same unknown identifier repeatedly receives a separate object each time.
     * Caching or deduplicating such values has to use equals or number(), never ==.
     */
    public static final PropertyIdentifier GROUP_ID = register(465, "group-id");
    // 466 left unassigned
    public static final PropertyIdentifier GROUP_MODE = register(467, "group-mode");
    public static final PropertyIdentifier HIGHER_DECK = register(468, "higher-deck");
    public static final PropertyIdentifier INSTALLATION_ID = register(469, "installation-id");
    public static final PropertyIdentifier LANDING_CALLS = register(470, "landing-calls");
    public static final PropertyIdentifier LANDING_CALL_CONTROL = register(471, "landing-call-control");
    public static final PropertyIdentifier LANDING_DOOR_STATUS = register(472, "landing-door-status");
    public static final PropertyIdentifier LOWER_DECK = register(473, "lower-deck");
    public static final PropertyIdentifier MACHINE_ROOM_ID = register(474, "machine-room-id");
    public static final PropertyIdentifier MAKING_CAR_CALL = register(475, "making-car-call");
    public static final PropertyIdentifier NEXT_STOPPING_FLOOR = register(476, "next-stopping-floor");
    public static final PropertyIdentifier OPERATION_DIRECTION = register(477, "operation-direction");
    public static final PropertyIdentifier PASSENGER_ALARM = register(478, "passenger-alarm");
    public static final PropertyIdentifier POWER_MODE = register(479, "power-mode");
    public static final PropertyIdentifier REGISTERED_CAR_CALL = register(480, "registered-car-call");
    public static final PropertyIdentifier ACTIVE_COV_MULTIPLE_SUBSCRIPTIONS = register(481, "active-cov-multiple-subscriptions");
    public static final PropertyIdentifier PROTOCOL_LEVEL = register(482, "protocol-level");
    public static final PropertyIdentifier REFERENCE_PORT = register(483, "reference-port");
    public static final PropertyIdentifier DEPLOYED_PROFILE_LOCATION = register(484, "deployed-profile-location");
    public static final PropertyIdentifier PROFILE_LOCATION = register(485, "profile-location");
    public static final PropertyIdentifier TAGS = register(486, "tags");
    public static final PropertyIdentifier SUBORDINATE_NODE_TYPES = register(487, "subordinate-node-types");
    public static final PropertyIdentifier SUBORDINATE_TAGS = register(488, "subordinate-tags");
    public static final PropertyIdentifier SUBORDINATE_RELATIONSHIPS = register(489, "subordinate-relationships");
    public static final PropertyIdentifier DEFAULT_SUBORDINATE_RELATIONSHIP = register(490, "default-subordinate-relationship");
    public static final PropertyIdentifier REPRESENTS = register(491, "represents");
    public static final PropertyIdentifier DEFAULT_PRESENT_VALUE = register(492, "default-present-value");
    public static final PropertyIdentifier PRESENT_STAGE = register(493, "present-stage");
    public static final PropertyIdentifier STAGES = register(494, "stages");
    public static final PropertyIdentifier STAGE_NAMES = register(495, "stage-names");
    public static final PropertyIdentifier TARGET_REFERENCES = register(496, "target-references");
    public static final PropertyIdentifier AUDIT_SOURCE_LEVEL = register(497, "audit-source-level");
    public static final PropertyIdentifier AUDIT_LEVEL = register(498, "audit-level");
    public static final PropertyIdentifier AUDIT_NOTIFICATION_RECIPIENT = register(499, "audit-notification-recipient");
    public static final PropertyIdentifier AUDIT_PRIORITY_FILTER = register(500, "audit-priority-filter");
    public static final PropertyIdentifier AUDITABLE_OPERATIONS = register(501, "auditable-operations");
    public static final PropertyIdentifier DELETE_ON_FORWARD = register(502, "delete-on-forward");
    public static final PropertyIdentifier MAXIMUM_SEND_DELAY = register(503, "maximum-send-delay");
    public static final PropertyIdentifier MONITORED_OBJECTS = register(504, "monitored-objects");
    public static final PropertyIdentifier SEND_NOW = register(505, "send-now");
    public static final PropertyIdentifier FLOOR_NUMBER = register(506, "floor-number");
    public static final PropertyIdentifier DEVICE_UUID = register(507, "device-uuid");
    public static final PropertyIdentifier ADDITIONAL_REFERENCE_PORTS = register(508, "additional-reference-ports");
    public static final PropertyIdentifier CERTIFICATE_SIGNING_REQUEST_FILE = register(509, "certificate-signing-request-file");
    public static final PropertyIdentifier COMMAND_VALIDATION_RESULT = register(510, "command-validation-result");
    /**
     * 511 is the highest number in the lower block of registrations. No number from 512 through
     * 4194303 has an entry, so valueOf takes the fallback path for all of them. Nothing in the
     * class restricts which int may be passed, so those numbers are handled exactly like the
     * skipped ones above.
     */
    public static final PropertyIdentifier ISSUER_CERTIFICATE_FILES = register(511, "issuer-certificate-files");
    /**
     * Registration resumes here at 4194304 and continues one number at a time through 4194349. The
     * map is hash-based, so this sparse spread of keys needs no extra handling. The key is an
     * autoboxed Integer, and ConcurrentHashMap compares keys with equals rather than by reference.
     * A boxed key created inside valueOf therefore finds the entry stored by register, even for
     * numbers outside the small-value Integer cache.
     */
    public static final PropertyIdentifier MAX_BVLC_LENGTH_ACCEPTED = register(4194304, "max-bvlc-length-accepted");
    public static final PropertyIdentifier MAX_NPDU_LENGTH_ACCEPTED = register(4194305, "max-npdu-length-accepted");
    public static final PropertyIdentifier OPERATIONAL_CERTIFICATE_FILE = register(4194306, "operational-certificate-file");
    public static final PropertyIdentifier CURRENT_HEALTH = register(4194307, "current-health");
    public static final PropertyIdentifier SC_CONNECT_WAIT_TIMEOUT = register(4194308, "sc-connect-wait-timeout");
    public static final PropertyIdentifier SC_DIRECT_CONNECT_ACCEPT_ENABLE = register(4194309, "sc-direct-connect-accept-enable");
    public static final PropertyIdentifier SC_DIRECT_CONNECT_ACCEPT_URIS = register(4194310, "sc-direct-connect-accept-uris");
    public static final PropertyIdentifier SC_DIRECT_CONNECT_BINDING = register(4194311, "sc-direct-connect-binding");
    public static final PropertyIdentifier SC_DIRECT_CONNECT_CONNECTION_STATUS = register(4194312, "sc-direct-connect-connection-status");
    public static final PropertyIdentifier SC_DIRECT_CONNECT_INITIATE_ENABLE = register(4194313, "sc-direct-connect-initiate-enable");
    public static final PropertyIdentifier SC_DISCONNECT_WAIT_TIMEOUT = register(4194314, "sc-disconnect-wait-timeout");
    public static final PropertyIdentifier SC_FAILED_CONNECTION_REQUESTS = register(4194315, "sc-failed-connection-requests");
    public static final PropertyIdentifier SC_FAILOVER_HUB_CONNECTION_STATUS = register(4194316, "sc-failover-hub-connection-status");
    public static final PropertyIdentifier SC_FAILOVER_HUB_URI = register(4194317, "sc-failover-hub-uri");
    public static final PropertyIdentifier SC_HUB_CONNECTOR_STATE = register(4194318, "sc-hub-connector-state");
    public static final PropertyIdentifier SC_HUB_FUNCTION_ACCEPT_URIS = register(4194319, "sc-hub-function-accept-uris");
    public static final PropertyIdentifier SC_HUB_FUNCTION_BINDING = register(4194320, "sc-hub-function-binding");
    public static final PropertyIdentifier SC_HUB_FUNCTION_CONNECTION_STATUS = register(4194321, "sc-hub-function-connection-status");
    public static final PropertyIdentifier SC_HUB_FUNCTION_ENABLE = register(4194322, "sc-hub-function-enable");
    public static final PropertyIdentifier SC_HEARTBEAT_TIMEOUT = register(4194323, "sc-heartbeat-timeout");
    public static final PropertyIdentifier SC_PRIMARY_HUB_CONNECTION_STATUS = register(4194324, "sc-primary-hub-connection-status");
    public static final PropertyIdentifier SC_PRIMARY_HUB_URI = register(4194325, "sc-primary-hub-uri");
    public static final PropertyIdentifier SC_MAXIMUM_RECONNECT_TIME = register(4194326, "sc-maximum-reconnect-time");
    public static final PropertyIdentifier SC_MINIMUM_RECONNECT_TIME = register(4194327, "sc-minimum-reconnect-time");
    public static final PropertyIdentifier COLOR_OVERRIDE = register(4194328, "color-override");
    public static final PropertyIdentifier COLOR_REFERENCE = register(4194329, "color-reference");
    public static final PropertyIdentifier DEFAULT_COLOR = register(4194330, "default-color");
    public static final PropertyIdentifier DEFAULT_COLOR_TEMPERATURE = register(4194331, "default-color-temperature");
    public static final PropertyIdentifier OVERRIDE_COLOR_REFERENCE = register(4194332, "override-color-reference");
    public static final PropertyIdentifier WRITE_EVERY_SCHEDULED_ACTION = register(4194333, "write-every-scheduled-action");
    public static final PropertyIdentifier COLOR_COMMAND = register(4194334, "color-command");
    public static final PropertyIdentifier HIGH_END_TRIM = register(4194335, "high-end-trim");
    public static final PropertyIdentifier LOW_END_TRIM = register(4194336, "low-end-trim");
    public static final PropertyIdentifier TRIM_FADE_TIME = register(4194337, "trim-fade-time");
    public static final PropertyIdentifier DEVICE_ADDRESS_PROXY_ENABLE = register(4194338, "device-address-proxy-enable");
    public static final PropertyIdentifier DEVICE_ADDRESS_PROXY_TABLE = register(4194339, "device-address-proxy-table");
    public static final PropertyIdentifier DEVICE_ADDRESS_PROXY_TIMEOUT = register(4194340, "device-address-proxy-timeout");
    public static final PropertyIdentifier DEFAULT_ON_VALUE = register(4194341, "default-on-value");
    public static final PropertyIdentifier LAST_ON_VALUE = register(4194342, "last-on-value");
    public static final PropertyIdentifier AUTHORIZATION_CACHE = register(4194343, "authorization-cache");
    public static final PropertyIdentifier AUTHORIZATION_GROUPS = register(4194344, "authorization-groups");
    public static final PropertyIdentifier AUTHORIZATION_POLICY = register(4194345, "authorization-policy");
    public static final PropertyIdentifier AUTHORIZATION_SCOPE = register(4194346, "authorization-scope");
    public static final PropertyIdentifier AUTHORIZATION_SERVER = register(4194347, "authorization-server");
    public static final PropertyIdentifier AUTHORIZATION_STATUS = register(4194348, "authorization-status");
    /**
     * Last registration. When this initializer finishes, class initialisation is complete and
     * BY_NUMBER holds every entry it will ever have. Under Java's class-initialisation rules,
     * another thread that first touches the class through valueOf or decode waits for
     * initialisation to finish. It cannot observe a partly filled map.
     */
    public static final PropertyIdentifier MAX_PROXIED_I_AMS_PER_SECOND = register(4194349, "max-proxied-i-ams-per-second");

    /**
     * The numeric identifier. It is the only state that equals and hashCode examine and the only
     * value encode writes. For objects built by valueOf it is whatever int was passed, including
     * negative values: valueOf(-1) yields the name "unnamed-value--1".
     */
    private final int number;
    /**
     * Text returned by bacnetName and toString. For constants it is the hyphenated name given to
     * register; for other numbers valueOf builds it from the number. It plays no part in equals or
     * hashCode.
     */
    private final String bacnetName;

    /**
     * Private, so instances come only from register, through the constants, and from valueOf. Both
     * fields are final and assigned once here. Every instance is therefore immutable, and Java's
     * final-field rules make the assigned values visible to other threads that receive the
     * reference.
     */
    private PropertyIdentifier(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Builds the object, records it under its number and returns it, so each constant is
     * initialised in one expression. It creates a new object on every call, which is why each
     * number is registered on only one line. The alias above reuses an existing field instead of
     * calling register again.
     */
    private static PropertyIdentifier register(final int number, final String bacnetName) {
        final PropertyIdentifier value = new PropertyIdentifier(number, bacnetName);
        // put replaces any earlier entry for the same number without signalling anything. If two
        // register calls shared a number, valueOf and decode would return the later object. The
        // earlier constant would still exist and compare equal to it, since equality uses numbers
        // only, but its name could differ from the name on decoded values.
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Returns a non-null result for every int. Examples: valueOf(77) returns the OBJECT_NAME
     * object itself, while valueOf(512) returns a new object with number 512 and name
     * "unnamed-value-512". The class has no separate flag marking a value as known. Callers that
     * must tell the cases apart can compare against the constants or check whether
     * BY_NUMBER-backed lookups return the same reference on two calls.
     */
    public static PropertyIdentifier valueOf(final int number) {
        // The int is autoboxed to an Integer key. ConcurrentHashMap.get returns null only when
        // there is no entry, because that map never stores null values. A null result therefore
        // reliably means the number was never registered.
        final PropertyIdentifier known = BY_NUMBER.get(number);
        if (known != null) {
            return known;
        }
        // The new object is not added to BY_NUMBER, so the map stays limited to the registered
        // constants however many unknown numbers arrive. Repeated calls for the same unknown
        // number each allocate a fresh object. The number is appended in decimal, so 1000 becomes
        // "unnamed-value-1000".
        return new PropertyIdentifier(number, "unnamed-value-" + number);
    }

    /**
     * Implements EnumeratedValue by returning the stored number unchanged. This is the same value
     * encode writes and the one equals compares.
     */
    @Override
    public int number() {
        return number;
    }

    /**
     * Implements EnumeratedValue by returning either the registered hyphenated name or the
     * generated "unnamed-value-" name; it is always identical to toString.
     */
    @Override
    public String bacnetName() {
        return bacnetName;
    }

    /**
     * Builds a temporary Enumerated from the number on each call and lets it do the writing. No
     * check on the number happens here, so an object built by valueOf for an unregistered number
     * encodes exactly like a constant. This overload passes no context tag number; the overload
     * below carries one.
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        new Enumerated(number).encode(buffer);
    }

    /**
     * Same as the single-argument encode, except contextTagNumber is handed to Enumerated, which
     * does the tagging. This method neither checks the tag number nor alters the value.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    /**
     * Reads one Enumerated and maps its value through valueOf, so the result is the registered
     * constant when one exists and a freshly built object otherwise. Decoding does not fail merely
     * because the number is unknown. Any read failure comes from Enumerated.decode, since neither
     * the cast nor valueOf throws.
     */
    public static PropertyIdentifier decode(final DecodeBuffer buffer) {
        // The explicit (int) cast narrows the decoded value to the int that valueOf accepts. A
        // value outside int range would not arrive unchanged, whereas every registered number fits
        // easily, the largest being 4194349.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    /**
     * Context-tagged counterpart of the decode above. The caller supplies the expected tag number
     * and Enumerated.decode reads against it. The value then takes the same cast and valueOf path,
     * with the same outcome for unknown numbers.
     */
    public static PropertyIdentifier decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    /**
     * Returns bacnetName, so logging or string concatenation shows text such as "present-value" or
     * "unnamed-value-600" rather than a field name. No method here turns that text back into an
     * instance; lookups must go through the number.
     */
    @Override
    public String toString() {
        return bacnetName;
    }

    /**
     * Compares by number alone. valueOf(600).equals(valueOf(600)) is true although the two calls
     * return different objects. valueOf(85).equals(PRESENT_VALUE) is true because both are the
     * same object. The class is final, so no subclass can add fields to the comparison and break
     * symmetry.
     */
    @Override
    public boolean equals(final Object other) {
        // Fast path for shared constants, where both references usually point to the same object.
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check. Objects of any other type, including other EnumeratedValue implementations
        // carrying the same number, never compare equal to this one.
        if (!(other instanceof PropertyIdentifier)) {
            return false;
        }
        // Names are not compared: two instances are equal exactly when their numbers match, which
        // is the same input hashCode uses.
        return number == ((PropertyIdentifier) other).number;
    }

    /**
     * Integer.hashCode returns the int itself, so the hash equals the number, for example 85 for
     * PRESENT_VALUE. Equal instances share a number and therefore a hash, as hash-based
     * collections require.
     */
    @Override
    public int hashCode() {
        return Integer.hashCode(number);
    }
}
