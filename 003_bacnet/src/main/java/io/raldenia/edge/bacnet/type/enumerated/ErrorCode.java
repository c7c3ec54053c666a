/*
 * Maps BACnet Error-Code numbers to shared constant objects and back, and moves them to and from
 * the wire through the Enumerated primitive. Each constant is built by register during class
 * initialization, which stores it in a static map keyed by number. valueOf reads that map and
 * falls back to a fresh unnamed instance, and both decode overloads route through valueOf, so
 * decoding never rejects a number. Encoding wraps the stored number in a new Enumerated on every
 * call. Equality and hashing look only at the number, so two separately created instances for the
 * same unknown number compare equal even though they are distinct objects.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet Error-Code enumeration. The named constants cover the known codes;
 * any other code is carried through {@link #valueOf(int)} as an unnamed value.
 */
public final class ErrorCode implements Encodable, EnumeratedValue {

  /**
   * Static initializers run in textual order, so this map must be declared and initialized before
   * the first register call below. If it were moved under the constants, it would still be null
   * when register runs, and class initialization would fail with a NullPointerException wrapped in
   * an ExceptionInInitializerError. Writes happen only inside register, and register is called
   * only from these static initializers. Later reads through valueOf may come from any thread,
   * which the concurrent map handles without extra locking.
   */
  private static final Map<Integer, ErrorCode> BY_NUMBER = new ConcurrentHashMap<>();

  /**
   * Constants are listed out of numeric order (0, 3, 2, 25, ...), which is harmless because lookup
   * goes through the map key and not field position. Each number appears on one constant only. If
   * two constants shared a number, the later put would replace the earlier mapping, so valueOf
   * would return the later constant while the earlier field stayed reachable and equal to it under
   * equals.
   */
  public static final ErrorCode OTHER = register(0, "other");
  public static final ErrorCode DEVICE_BUSY = register(3, "device-busy");
  public static final ErrorCode CONFIGURATION_IN_PROGRESS = register(2, "configuration-in-progress");
  public static final ErrorCode OPERATIONAL_PROBLEM = register(25, "operational-problem");
  public static final ErrorCode DYNAMIC_CREATION_NOT_SUPPORTED = register(4, "dynamic-creation-not-supported");
  public static final ErrorCode NO_OBJECTS_OF_SPECIFIED_TYPE = register(17, "no-objects-of-specified-type");
  public static final ErrorCode OBJECT_DELETION_NOT_PERMITTED = register(23, "object-deletion-not-permitted");
  public static final ErrorCode OBJECT_IDENTIFIER_ALREADY_EXISTS = register(24, "object-identifier-already-exists");
  public static final ErrorCode READ_ACCESS_DENIED = register(27, "read-access-denied");
  public static final ErrorCode UNKNOWN_OBJECT = register(31, "unknown-object");
  public static final ErrorCode UNSUPPORTED_OBJECT_TYPE = register(36, "unsupported-object-type");
  public static final ErrorCode CHARACTER_SET_NOT_SUPPORTED = register(41, "character-set-not-supported");
  public static final ErrorCode DATATYPE_NOT_SUPPORTED = register(47, "datatype-not-supported");
  public static final ErrorCode INCONSISTENT_SELECTION_CRITERION = register(8, "inconsistent-selection-criterion");
  public static final ErrorCode INVALID_ARRAY_INDEX = register(42, "invalid-array-index");
  public static final ErrorCode INVALID_DATA_TYPE = register(9, "invalid-data-type");
  public static final ErrorCode NOT_COV_PROPERTY = register(44, "not-cov-property");
  public static final ErrorCode OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED = register(45, "optional-functionality-not-supported");
  public static final ErrorCode PROPERTY_IS_NOT_AN_ARRAY = register(50, "property-is-not-an-array");
  public static final ErrorCode UNKNOWN_PROPERTY = register(32, "unknown-property");
  public static final ErrorCode VALUE_OUT_OF_RANGE = register(37, "value-out-of-range");
  public static final ErrorCode WRITE_ACCESS_DENIED = register(40, "write-access-denied");
  public static final ErrorCode NO_SPACE_FOR_OBJECT = register(18, "no-space-for-object");
  public static final ErrorCode NO_SPACE_TO_ADD_LIST_ELEMENT = register(19, "no-space-to-add-list-element");
  public static final ErrorCode NO_SPACE_TO_WRITE_PROPERTY = register(20, "no-space-to-write-property");
  public static final ErrorCode AUTHENTICATION_FAILED = register(1, "authentication-failed");
  public static final ErrorCode INCOMPATIBLE_SECURITY_LEVELS = register(6, "incompatible-security-levels");
  public static final ErrorCode INVALID_OPERATOR_NAME = register(12, "invalid-operator-name");
  public static final ErrorCode KEY_GENERATION_ERROR = register(15, "key-generation-error");
  public static final ErrorCode PASSWORD_FAILURE = register(26, "password-failure");
  public static final ErrorCode SECURITY_NOT_SUPPORTED = register(28, "security-not-supported");
  public static final ErrorCode TIMEOUT = register(30, "timeout");
  public static final ErrorCode COV_SUBSCRIPTION_FAILED = register(43, "cov-subscription-failed");
  public static final ErrorCode DUPLICATE_NAME = register(48, "duplicate-name");
  public static final ErrorCode DUPLICATE_OBJECT_ID = register(49, "duplicate-object-id");
  public static final ErrorCode FILE_ACCESS_DENIED = register(5, "file-access-denied");
  public static final ErrorCode INCONSISTENT_PARAMETERS = register(7, "inconsistent-parameters");
  public static final ErrorCode INVALID_CONFIGURATION_DATA = register(46, "invalid-configuration-data");
  public static final ErrorCode INVALID_FILE_ACCESS_METHOD = register(10, "invalid-file-access-method");
  public static final ErrorCode INVALID_FILE_START_POSITION = register(11, "invalid-file-start-position");
  public static final ErrorCode INVALID_PARAMETER_DATA_TYPE = register(13, "invalid-parameter-data-type");
  public static final ErrorCode INVALID_TIME_STAMP = register(14, "invalid-time-stamp");
  public static final ErrorCode MISSING_REQUIRED_PARAMETER = register(16, "missing-required-parameter");
  public static final ErrorCode PROPERTY_IS_NOT_A_LIST = register(22, "property-is-not-a-list");
  public static final ErrorCode SERVICE_REQUEST_DENIED = register(29, "service-request-denied");
  public static final ErrorCode UNKNOWN_VT_CLASS = register(34, "unknown-vt-class");
  public static final ErrorCode UNKNOWN_VT_SESSION = register(35, "unknown-vt-session");
  public static final ErrorCode NO_VT_SESSIONS_AVAILABLE = register(21, "no-vt-sessions-available");
  public static final ErrorCode VT_SESSION_ALREADY_CLOSED = register(38, "vt-session-already-closed");
  public static final ErrorCode VT_SESSION_TERMINATION_FAILURE = register(39, "vt-session-termination-failure");
  /**
   * From here the numbers rise by one per line, from 51 through 229. A code added beyond 229 needs
   * its own register line; without it, that number still decodes, but only as an unnamed value.
   */
  public static final ErrorCode ABORT_BUFFER_OVERFLOW = register(51, "abort-buffer-overflow");
  public static final ErrorCode ABORT_INVALID_APDU_IN_THIS_STATE = register(52, "abort-invalid-apdu-in-this-state");
  public static final ErrorCode ABORT_PREEMPTED_BY_HIGHER_PRIORITY_TASK = register(53, "abort-preempted-by-higher-priority-task");
  public static final ErrorCode ABORT_SEGMENTATION_NOT_SUPPORTED = register(54, "abort-segmentation-not-supported");
  public static final ErrorCode ABORT_PROPRIETARY = register(55, "abort-proprietary");
  public static final ErrorCode ABORT_OTHER = register(56, "abort-other");
  public static final ErrorCode INVALID_TAG = register(57, "invalid-tag");
  public static final ErrorCode NETWORK_DOWN = register(58, "network-down");
  public static final ErrorCode REJECT_BUFFER_OVERFLOW = register(59, "reject-buffer-overflow");
  public static final ErrorCode REJECT_INCONSISTENT_PARAMETERS = register(60, "reject-inconsistent-parameters");
  public static final ErrorCode REJECT_INVALID_PARAMETER_DATA_TYPE = register(61, "reject-invalid-parameter-data-type");
  public static final ErrorCode REJECT_INVALID_TAG = register(62, "reject-invalid-tag");
  public static final ErrorCode REJECT_MISSING_REQUIRED_PARAMETER = register(63, "reject-missing-required-parameter");
  public static final ErrorCode REJECT_PARAMETER_OUT_OF_RANGE = register(64, "reject-parameter-out-of-range");
  public static final ErrorCode REJECT_TOO_MANY_ARGUMENTS = register(65, "reject-too-many-arguments");
  public static final ErrorCode REJECT_UNDEFINED_ENUMERATION = register(66, "reject-undefined-enumeration");
  public static final ErrorCode REJECT_UNRECOGNIZED_SERVICE = register(67, "reject-unrecognized-service");
  public static final ErrorCode REJECT_PROPRIETARY = register(68, "reject-proprietary");
  public static final ErrorCode REJECT_OTHER = register(69, "reject-other");
  public static final ErrorCode UNKNOWN_DEVICE = register(70, "unknown-device");
  public static final ErrorCode UNKNOWN_ROUTE = register(71, "unknown-route");
  public static final ErrorCode VALUE_NOT_INITIALIZED = register(72, "value-not-initialized");
  public static final ErrorCode INVALID_EVENT_STATE = register(73, "invalid-event-state");
  public static final ErrorCode NO_ALARM_CONFIGURED = register(74, "no-alarm-configured");
  public static final ErrorCode LOG_BUFFER_FULL = register(75, "log-buffer-full");
  public static final ErrorCode LOGGED_VALUE_PURGED = register(76, "logged-value-purged");
  public static final ErrorCode NO_PROPERTY_SPECIFIED = register(77, "no-property-specified");
  public static final ErrorCode NOT_CONFIGURED_FOR_TRIGGERED_LOGGING = register(78, "not-configured-for-triggered-logging");
  public static final ErrorCode UNKNOWN_SUBSCRIPTION = register(79, "unknown-subscription");
  public static final ErrorCode PARAMETER_OUT_OF_RANGE = register(80, "parameter-out-of-range");
  public static final ErrorCode LIST_ELEMENT_NOT_FOUND = register(81, "list-element-not-found");
  public static final ErrorCode BUSY = register(82, "busy");
  public static final ErrorCode COMMUNICATION_DISABLED = register(83, "communication-disabled");
  public static final ErrorCode SUCCESS = register(84, "success");
  public static final ErrorCode ACCESS_DENIED = register(85, "access-denied");
  public static final ErrorCode BAD_DESTINATION_ADDRESS = register(86, "bad-destination-address");
  public static final ErrorCode BAD_DESTINATION_DEVICE_ID = register(87, "bad-destination-device-id");
  public static final ErrorCode BAD_SIGNATURE = register(88, "bad-signature");
  public static final ErrorCode BAD_SOURCE_ADDRESS = register(89, "bad-source-address");
  public static final ErrorCode BAD_TIMESTAMP = register(90, "bad-timestamp");
  public static final ErrorCode CANNOT_USE_KEY = register(91, "cannot-use-key");
  public static final ErrorCode CANNOT_VERIFY_MESSAGE_ID = register(92, "cannot-verify-message-id");
  public static final ErrorCode CORRECT_KEY_REVISION = register(93, "correct-key-revision");
  public static final ErrorCode DESTINATION_DEVICE_ID_REQUIRED = register(94, "destination-device-id-required");
  public static final ErrorCode DUPLICATE_MESSAGE = register(95, "duplicate-message");
  public static final ErrorCode ENCRYPTION_NOT_CONFIGURED = register(96, "encryption-not-configured");
  public static final ErrorCode ENCRYPTION_REQUIRED = register(97, "encryption-required");
  public static final ErrorCode INCORRECT_KEY = register(98, "incorrect-key");
  public static final ErrorCode INVALID_KEY_DATA = register(99, "invalid-key-data");
  public static final ErrorCode KEY_UPDATE_IN_PROGRESS = register(100, "key-update-in-progress");
  public static final ErrorCode MALFORMED_MESSAGE = register(101, "malformed-message");
  public static final ErrorCode NOT_KEY_SERVER = register(102, "not-key-server");
  public static final ErrorCode SECURITY_NOT_CONFIGURED = register(103, "security-not-configured");
  public static final ErrorCode SOURCE_SECURITY_REQUIRED = register(104, "source-security-required");
  public static final ErrorCode TOO_MANY_KEYS = register(105, "too-many-keys");
  public static final ErrorCode UNKNOWN_AUTHENTICATION_TYPE = register(106, "unknown-authentication-type");
  public static final ErrorCode UNKNOWN_KEY = register(107, "unknown-key");
  public static final ErrorCode UNKNOWN_KEY_REVISION = register(108, "unknown-key-revision");
  public static final ErrorCode UNKNOWN_SOURCE_MESSAGE = register(109, "unknown-source-message");
  public static final ErrorCode NOT_ROUTER_TO_DNET = register(110, "not-router-to-dnet");
  public static final ErrorCode ROUTER_BUSY = register(111, "router-busy");
  public static final ErrorCode UNKNOWN_NETWORK_MESSAGE = register(112, "unknown-network-message");
  public static final ErrorCode MESSAGE_TOO_LONG = register(113, "message-too-long");
  public static final ErrorCode SECURITY_ERROR = register(114, "security-error");
  public static final ErrorCode ADDRESSING_ERROR = register(115, "addressing-error");
  public static final ErrorCode WRITE_BDT_FAILED = register(116, "write-bdt-failed");
  public static final ErrorCode READ_BDT_FAILED = register(117, "read-bdt-failed");
  public static final ErrorCode REGISTER_FOREIGN_DEVICE_FAILED = register(118, "register-foreign-device-failed");
  public static final ErrorCode READ_FDT_FAILED = register(119, "read-fdt-failed");
  public static final ErrorCode DELETE_FDT_ENTRY_FAILED = register(120, "delete-fdt-entry-failed");
  public static final ErrorCode DISTRIBUTE_BROADCAST_FAILED = register(121, "distribute-broadcast-failed");
  public static final ErrorCode UNKNOWN_FILE_SIZE = register(122, "unknown-file-size");
  public static final ErrorCode ABORT_APDU_TOO_LONG = register(123, "abort-apdu-too-long");
  public static final ErrorCode ABORT_APPLICATION_EXCEEDED_REPLY_TIME = register(124, "abort-application-exceeded-reply-time");
  public static final ErrorCode ABORT_OUT_OF_RESOURCES = register(125, "abort-out-of-resources");
  public static final ErrorCode ABORT_TSM_TIMEOUT = register(126, "abort-tsm-timeout");
  public static final ErrorCode ABORT_WINDOW_SIZE_OUT_OF_RANGE = register(127, "abort-window-size-out-of-range");
  public static final ErrorCode FILE_FULL = register(128, "file-full");
  public static final ErrorCode INCONSISTENT_CONFIGURATION = register(129, "inconsistent-configuration");
  public static final ErrorCode INCONSISTENT_OBJECT_TYPE = register(130, "inconsistent-object-type");
  public static final ErrorCode INTERNAL_ERROR = register(131, "internal-error");
  public static final ErrorCode NOT_CONFIGURED = register(132, "not-configured");
  public static final ErrorCode OUT_OF_MEMORY = register(133, "out-of-memory");
  public static final ErrorCode VALUE_TOO_LONG = register(134, "value-too-long");
  public static final ErrorCode ABORT_INSUFFICIENT_SECURITY = register(135, "abort-insufficient-security");
  public static final ErrorCode ABORT_SECURITY_ERROR = register(136, "abort-security-error");
  public static final ErrorCode DUPLICATE_ENTRY = register(137, "duplicate-entry");
  public static final ErrorCode INVALID_VALUE_IN_THIS_STATE = register(138, "invalid-value-in-this-state");
  public static final ErrorCode INVALID_OPERATION_IN_THIS_STATE = register(139, "invalid-operation-in-this-state");
  public static final ErrorCode LIST_ITEM_NOT_NUMBERED = register(140, "list-item-not-numbered");
  public static final ErrorCode LIST_ITEM_NOT_TIMESTAMPED = register(141, "list-item-not-timestamped");
  public static final ErrorCode INVALID_DATA_ENCODING = register(142, "invalid-data-encoding");
  public static final ErrorCode BVLC_FUNCTION_UNKNOWN = register(143, "bvlc-function-unknown");
  public static final ErrorCode BVLC_PROPRIETARY_FUNCTION_UNKNOWN = register(144, "bvlc-proprietary-function-unknown");
  public static final ErrorCode HEADER_ENCODING_ERROR = register(145, "header-encoding-error");
  public static final ErrorCode HEADER_NOT_UNDERSTOOD = register(146, "header-not-understood");
  public static final ErrorCode MESSAGE_INCOMPLETE = register(147, "message-incomplete");
  public static final ErrorCode NOT_A_BACNET_SC_HUB = register(148, "not-a-bacnet-sc-hub");
  public static final ErrorCode PAYLOAD_EXPECTED = register(149, "payload-expected");
  public static final ErrorCode UNEXPECTED_DATA = register(150, "unexpected-data");
  public static final ErrorCode NODE_DUPLICATE_VMAC = register(151, "node-duplicate-vmac");
  public static final ErrorCode HTTP_UNEXPECTED_RESPONSE_CODE = register(152, "http-unexpected-response-code");
  public static final ErrorCode HTTP_NO_UPGRADE = register(153, "http-no-upgrade");
  public static final ErrorCode HTTP_RESOURCE_NOT_LOCAL = register(154, "http-resource-not-local");
  public static final ErrorCode HTTP_PROXY_AUTHENTICATION_FAILED = register(155, "http-proxy-authentication-failed");
  public static final ErrorCode HTTP_RESPONSE_TIMEOUT = register(156, "http-response-timeout");
  public static final ErrorCode HTTP_RESPONSE_SYNTAX_ERROR = register(157, "http-response-syntax-error");
  public static final ErrorCode HTTP_RESPONSE_VALUE_ERROR = register(158, "http-response-value-error");
  public static final ErrorCode HTTP_RESPONSE_MISSING_HEADER = register(159, "http-response-missing-header");
  public static final ErrorCode HTTP_WEBSOCKET_HEADER_ERROR = register(160, "http-websocket-header-error");
  public static final ErrorCode HTTP_UPGRADE_REQUIRED = register(161, "http-upgrade-required");
  public static final ErrorCode HTTP_UPGRADE_ERROR = register(162, "http-upgrade-error");
  public static final ErrorCode HTTP_TEMPORARY_UNAVAILABLE = register(163, "http-temporary-unavailable");
  public static final ErrorCode HTTP_NOT_A_SERVER = register(164, "http-not-a-server");
  public static final ErrorCode HTTP_ERROR = register(165, "http-error");
  public static final ErrorCode WEBSOCKET_SCHEME_NOT_SUPPORTED = register(166, "websocket-scheme-not-supported");
  public static final ErrorCode WEBSOCKET_UNKNOWN_CONTROL_MESSAGE = register(167, "websocket-unknown-control-message");
  public static final ErrorCode WEBSOCKET_CLOSE_ERROR = register(168, "websocket-close-error");
  public static final ErrorCode WEBSOCKET_CLOSED_BY_PEER = register(169, "websocket-closed-by-peer");
  public static final ErrorCode WEBSOCKET_ENDPOINT_LEAVES = register(170, "websocket-endpoint-leaves");
  public static final ErrorCode WEBSOCKET_PROTOCOL_ERROR = register(171, "websocket-protocol-error");
  public static final ErrorCode WEBSOCKET_DATA_NOT_ACCEPTED = register(172, "websocket-data-not-accepted");
  public static final ErrorCode WEBSOCKET_CLOSED_ABNORMALLY = register(173, "websocket-closed-abnormally");
  public static final ErrorCode WEBSOCKET_DATA_INCONSISTENT = register(174, "websocket-data-inconsistent");
  public static final ErrorCode WEBSOCKET_DATA_AGAINST_POLICY = register(175, "websocket-data-against-policy");
  public static final ErrorCode WEBSOCKET_FRAME_TOO_LONG = register(176, "websocket-frame-too-long");
  public static final ErrorCode WEBSOCKET_EXTENSION_MISSING = register(177, "websocket-extension-missing");
  public static final ErrorCode WEBSOCKET_REQUEST_UNAVAILABLE = register(178, "websocket-request-unavailable");
  public static final ErrorCode WEBSOCKET_ERROR = register(179, "websocket-error");
  public static final ErrorCode TLS_CLIENT_CERTIFICATE_ERROR = register(180, "tls-client-certificate-error");
  public static final ErrorCode TLS_SERVER_CERTIFICATE_ERROR = register(181, "tls-server-certificate-error");
  public static final ErrorCode TLS_CLIENT_AUTHENTICATION_FAILED = register(182, "tls-client-authentication-failed");
  public static final ErrorCode TLS_SERVER_AUTHENTICATION_FAILED = register(183, "tls-server-authentication-failed");
  public static final ErrorCode TLS_CLIENT_CERTIFICATE_EXPIRED = register(184, "tls-client-certificate-expired");
  public static final ErrorCode TLS_SERVER_CERTIFICATE_EXPIRED = register(185, "tls-server-certificate-expired");
  public static final ErrorCode TLS_CLIENT_CERTIFICATE_REVOKED = register(186, "tls-client-certificate-revoked");
  public static final ErrorCode TLS_SERVER_CERTIFICATE_REVOKED = register(187, "tls-server-certificate-revoked");
  public static final ErrorCode TLS_ERROR = register(188, "tls-error");
  public static final ErrorCode DNS_UNAVAILABLE = register(189, "dns-unavailable");
  public static final ErrorCode DNS_NAME_RESOLUTION_FAILED = register(190, "dns-name-resolution-failed");
  public static final ErrorCode DNS_RESOLVER_FAILURE = register(191, "dns-resolver-failure");
  public static final ErrorCode DNS_ERROR = register(192, "dns-error");
  public static final ErrorCode TCP_CONNECT_TIMEOUT = register(193, "tcp-connect-timeout");
  public static final ErrorCode TCP_CONNECTION_REFUSED = register(194, "tcp-connection-refused");
  public static final ErrorCode TCP_CLOSED_BY_LOCAL = register(195, "tcp-closed-by-local");
  public static final ErrorCode TCP_CLOSED_OTHER = register(196, "tcp-closed-other");
  public static final ErrorCode TCP_ERROR = register(197, "tcp-error");
  public static final ErrorCode IP_ADDRESS_NOT_REACHABLE = register(198, "ip-address-not-reachable");
  public static final ErrorCode IP_ERROR = register(199, "ip-error");
  public static final ErrorCode CERTIFICATE_EXPIRED = register(200, "certificate-expired");
  public static final ErrorCode CERTIFICATE_INVALID = register(201, "certificate-invalid");
  public static final ErrorCode CERTIFICATE_MALFORMED = register(202, "certificate-malformed");
  public static final ErrorCode CERTIFICATE_REVOKED = register(203, "certificate-revoked");
  public static final ErrorCode UNKNOWN_SECURITY_KEY = register(204, "unknown-security-key");
  public static final ErrorCode REFERENCED_PORT_IN_ERROR = register(205, "referenced-port-in-error");
  public static final ErrorCode NOT_ENABLED = register(206, "not-enabled");
  public static final ErrorCode ADJUST_SCOPE_REQUIRED = register(207, "adjust-scope-required");
  public static final ErrorCode AUTH_SCOPE_REQUIRED = register(208, "auth-scope-required");
  public static final ErrorCode BIND_SCOPE_REQUIRED = register(209, "bind-scope-required");
  public static final ErrorCode CONFIG_SCOPE_REQUIRED = register(210, "config-scope-required");
  public static final ErrorCode CONTROL_SCOPE_REQUIRED = register(211, "control-scope-required");
  public static final ErrorCode EXTENDED_SCOPE_REQUIRED = register(212, "extended-scope-required");
  public static final ErrorCode INCORRECT_CLIENT = register(213, "incorrect-client");
  public static final ErrorCode INSTALL_SCOPE_REQUIRED = register(214, "install-scope-required");
  public static final ErrorCode INSUFFICIENT_SCOPE = register(215, "insufficient-scope");
  public static final ErrorCode NO_DEFAULT_SCOPE = register(216, "no-default-scope");
  public static final ErrorCode NO_POLICY = register(217, "no-policy");
  public static final ErrorCode REVOKED_TOKEN = register(218, "revoked-token");
  public static final ErrorCode OVERRIDE_SCOPE_REQUIRED = register(219, "override-scope-required");
  public static final ErrorCode INACTIVE_TOKEN = register(220, "inactive-token");
  public static final ErrorCode UNKNOWN_AUDIENCE = register(221, "unknown-audience");
  public static final ErrorCode UNKNOWN_CLIENT = register(222, "unknown-client");
  public static final ErrorCode UNKNOWN_SCOPE = register(223, "unknown-scope");
  public static final ErrorCode VIEW_SCOPE_REQUIRED = register(224, "view-scope-required");
  public static final ErrorCode INCORRECT_AUDIENCE = register(225, "incorrect-audience");
  public static final ErrorCode INCORRECT_CLIENT_ORIGIN = register(226, "incorrect-client-origin");
  public static final ErrorCode INVALID_ARRAY_SIZE = register(227, "invalid-array-size");
  public static final ErrorCode INCORRECT_ISSUER = register(228, "incorrect-issuer");
  public static final ErrorCode INVALID_TOKEN = register(229, "invalid-token");

  /**
   * This is the only state that equals and hashCode read and the only thing encode writes to the
   * buffer. Two instances with the same number behave identically on the wire and in collections,
   * whatever their names.
   */
  private final int number;
  /**
   * For registered constants this holds the hyphenated name passed to register. For numbers with
   * no constant, valueOf sets it to "unnamed-value-" followed by the number. It is used only by
   * bacnetName() and toString and never takes part in comparison.
   */
  private final String bacnetName;

  /**
   * Private, so instances arise only through register during class initialization and through
   * valueOf. No range check is made, so any int, including a negative one, yields an instance.
   */
  private ErrorCode(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  /**
   * Builds the constant, records it under its number, then hands it back for the field assignment.
   * The put has to happen here: a constant that skipped it would never be returned by valueOf or
   * decode, which would hand out unnamed instances for its number instead.
   */
  private static ErrorCode register(final int number, final String bacnetName) {
    final ErrorCode value = new ErrorCode(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  /** Returns the registered value for {@code number}, or a new unnamed one if none exists. */
  public static ErrorCode valueOf(final int number) {
    // A registered number returns the one shared constant. For example, valueOf(31) is the same
    // object as UNKNOWN_OBJECT on every call, so identity comparison with == works for registered
    // codes.
    final ErrorCode registered = BY_NUMBER.get(number);
    if (registered != null) {
      return registered;
    }
    // Unknown numbers are not added to the map, so each call allocates a new instance. Calling
    // valueOf(230) twice gives two different objects, both named "unnamed-value-230"; they are
    // equal under equals but not under ==. Callers that may see unregistered codes should
    // therefore compare with equals. Because nothing is stored, repeated unknown codes do not grow
    // the map.
    return new ErrorCode(number, "unnamed-value-" + number);
  }

  @Override
  public int number() {
    // Returns the raw code exactly as registered or passed to valueOf, for example 31 for
    // UNKNOWN_OBJECT or 230 for an unnamed value.
    return number;
  }

  @Override
  public String bacnetName() {
    // Returns the same text as toString. This is the hyphenated name for registered constants and
    // "unnamed-value-N" otherwise.
    return bacnetName;
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    // Uses the single-argument Enumerated form. A fresh Enumerated is built from the number on
    // each call, so nothing is cached between encodes. Its counterpart for reading is
    // decode(DecodeBuffer).
    new Enumerated(number).encode(buffer);
  }

  public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
    // Same encoding of the number, but the context tag number is passed straight through to
    // Enumerated. The reader must use decode(DecodeBuffer, int) with the same tag number to get
    // the value back.
    new Enumerated(number).encode(buffer, contextTagNumber);
  }

  /** Decodes an enumerated and maps it to its registered value. */
  public static ErrorCode decode(final DecodeBuffer buffer) {
    // The decoded enumerated value is cast to int and then resolved through valueOf. A wire value
    // of 31 therefore returns the shared UNKNOWN_OBJECT constant, while 230 returns a new unnamed
    // instance instead of raising an error. Any failure here comes only from Enumerated.decode
    // itself, never from the lookup.
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static ErrorCode decode(final DecodeBuffer buffer, final int contextTagNumber) {
    // Mirrors the single-argument decode, but reads through the context-tagged Enumerated.decode
    // with the given tag number before the same cast and valueOf lookup. An unknown number again
    // yields an unnamed instance rather than an error.
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public boolean equals(final Object other) {
    // The identity shortcut returns at once for registered constants compared with themselves,
    // which is the common case since valueOf shares those objects.
    if (this == other) {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false without a separate null check.
    // Because the class is final, no subclass can make this comparison asymmetric.
    if (!(other instanceof ErrorCode)) {
      return false;
    }
    // Only the number is compared and the name is ignored. For example, two separate valueOf(230)
    // results are equal, and any instance for 31 equals UNKNOWN_OBJECT.
    return number == ((ErrorCode) other).number;
  }

  @Override
  public int hashCode() {
    // Hashes the number alone, matching equals: equal numbers always give equal hashes. As a
    // result, repeated unnamed instances for one code collapse to a single entry in hash-based
    // sets and maps.
    return Integer.hashCode(number);
  }

  @Override
  public String toString() {
    // Returns the BACnet name rather than the Java field name, so logs show "unknown-object" for
    // UNKNOWN_OBJECT or "unnamed-value-230" for an unregistered code.
    return bacnetName;
  }
}
