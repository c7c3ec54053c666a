/*
 * Builds the BACnet Network Port object for a Secure Connect port and keeps its hub,
 * direct-connect, timing and certificate values in volatile fields that the registered property
 * readers and writers share. The constructor registers a reader for each property and a
 * byte-decoding writer for some of them. Three paths change the fields: configure copies local
 * settings, updateHubStatus and updateFrom fold in transport status, and remote writes decode
 * incoming bytes. Until one of these runs, reads report the defaults: BacnetNull for unset
 * references, empty lists, zero timers and NO_HUB_CONNECTION.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.transport.ScNetworkStatus;

import java.util.List;

/**
 * BACnet Network Port object of network-type {@code SECURE_CONNECT}, reporting the
 * 1476-octet APDU length and the hub, direct-connect and certificate properties.
 */
public final class SecureConnectNetworkPortObject extends NetworkPortObject {

    /**
     * Fixed sizes reported through constant-valued readers; no field or writer changes them.
     */
    private static final int DEFAULT_APDU_LENGTH = 1476;
    private static final int DEFAULT_MAX_BVLC_LENGTH = 1500;
    private static final int DEFAULT_MAX_NPDU_LENGTH = 1497;

    /**
     * Set only by the FILE_SIZE writer and read back as an UnsignedInteger; it holds 0 until the
     * first write.
     */
    private volatile long fileSize;

    private volatile io.raldenia.edge.bacnet.type.primitive.CharacterString scPrimaryHubUri;
    private volatile io.raldenia.edge.bacnet.type.primitive.CharacterString scFailoverHubUri;
    private volatile io.raldenia.edge.bacnet.type.constructed.SCHubConnection scPrimaryHubConnectionStatus;
    private volatile io.raldenia.edge.bacnet.type.constructed.SCHubConnection scFailoverHubConnectionStatus;
    /**
     * Starts non-null so that a read before any status update reports NO_HUB_CONNECTION; this
     * reader has no null mapping.
     */
    private volatile io.raldenia.edge.bacnet.type.enumerated.SCHubConnectorState scHubConnectorState =
            io.raldenia.edge.bacnet.type.enumerated.SCHubConnectorState.NO_HUB_CONNECTION;
    private volatile boolean scHubFunctionEnable;
    /**
     * List fields start empty rather than null because their readers pass them to List.copyOf,
     * which throws on a null list.
     */
    private volatile List<io.raldenia.edge.bacnet.type.primitive.CharacterString> scHubFunctionAcceptUris = List.of();
    private volatile io.raldenia.edge.bacnet.type.primitive.CharacterString scHubFunctionBinding;
    private volatile List<io.raldenia.edge.bacnet.type.constructed.SCHubFunctionConnection>
            scHubFunctionConnectionStatus = List.of();
    private volatile boolean scDirectConnectInitiateEnable;
    private volatile boolean scDirectConnectAcceptEnable;
    private volatile List<io.raldenia.edge.bacnet.type.primitive.CharacterString> scDirectConnectAcceptUris = List.of();
    private volatile io.raldenia.edge.bacnet.type.primitive.CharacterString scDirectConnectBinding;
    private volatile List<io.raldenia.edge.bacnet.type.constructed.SCDirectConnection>
            scDirectConnectConnectionStatus = List.of();
    private volatile List<io.raldenia.edge.bacnet.type.constructed.SCFailedConnectionRequest>
            scFailedConnectionRequests = List.of();

    /**
     * The five timing values stay 0 until configure or a remote write sets them.
     */
    private volatile int scMinimumReconnectTime;
    private volatile int scMaximumReconnectTime;
    private volatile int scConnectWaitTimeout;
    private volatile int scDisconnectWaitTimeout;
    private volatile int scHeartbeatTimeout;
    private volatile io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier operationalCertificateFile;
    private volatile List<io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier> issuerCertificateFiles = List.of();
    private volatile io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier certificateSigningRequestFile;

    public SecureConnectNetworkPortObject(final int instanceNumber, final String objectName,
            final boolean outOfService, final io.raldenia.edge.bacnet.type.primitive.OctetString macAddress,
            final java.time.Clock clock) {
        // Fixes the parent's network type to SECURE_CONNECT and the protocol level to
        // BACNET_APPLICATION; the remaining arguments pass through unchanged.
        super(instanceNumber, objectName, outOfService,
                io.raldenia.edge.bacnet.type.enumerated.NetworkType.SECURE_CONNECT,
                io.raldenia.edge.bacnet.type.enumerated.ProtocolLevel.BACNET_APPLICATION,
                macAddress, clock);

        // Constant readers build a fresh UnsignedInteger on each call, so callers never share a
        // mutable instance.
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.APDU_LENGTH,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(DEFAULT_APDU_LENGTH));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.MAX_BVLC_LENGTH_ACCEPTED,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(DEFAULT_MAX_BVLC_LENGTH));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.MAX_NPDU_LENGTH_ACCEPTED,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(DEFAULT_MAX_NPDU_LENGTH));

        // Each lambda reads the volatile field when it is invoked, so a read sees the latest
        // configure, status update or write; an unset value comes back as BacnetNull.
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_PRIMARY_HUB_URI,
                () -> SecureConnectNetworkPortObject.nullToNull(this.scPrimaryHubUri));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_FAILOVER_HUB_URI,
                () -> SecureConnectNetworkPortObject.nullToNull(this.scFailoverHubUri));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_PRIMARY_HUB_CONNECTION_STATUS,
                () -> SecureConnectNetworkPortObject.nullToNull(this.scPrimaryHubConnectionStatus));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_FAILOVER_HUB_CONNECTION_STATUS,
                () -> SecureConnectNetworkPortObject.nullToNull(this.scFailoverHubConnectionStatus));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HUB_CONNECTOR_STATE,
                () -> this.scHubConnectorState);
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HUB_FUNCTION_ENABLE,
                () -> new io.raldenia.edge.bacnet.type.primitive.BacnetBoolean(this.scHubFunctionEnable));
        // List readers return a fresh unmodifiable copy on each call, so a caller holding the
        // result is unaffected when the field is later replaced.
        registerListProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HUB_FUNCTION_ACCEPT_URIS,
                () -> List.copyOf(this.scHubFunctionAcceptUris));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HUB_FUNCTION_BINDING,
                () -> SecureConnectNetworkPortObject.nullToNull(this.scHubFunctionBinding));
        registerListProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HUB_FUNCTION_CONNECTION_STATUS,
                () -> List.copyOf(this.scHubFunctionConnectionStatus));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_INITIATE_ENABLE,
                () -> new io.raldenia.edge.bacnet.type.primitive.BacnetBoolean(this.scDirectConnectInitiateEnable));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_ACCEPT_ENABLE,
                () -> new io.raldenia.edge.bacnet.type.primitive.BacnetBoolean(this.scDirectConnectAcceptEnable));
        registerListProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_ACCEPT_URIS,
                () -> List.copyOf(this.scDirectConnectAcceptUris));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_BINDING,
                () -> SecureConnectNetworkPortObject.nullToNull(this.scDirectConnectBinding));
        registerListProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_CONNECTION_STATUS,
                () -> List.copyOf(this.scDirectConnectConnectionStatus));
        registerListProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_FAILED_CONNECTION_REQUESTS,
                () -> List.copyOf(this.scFailedConnectionRequests));
        // The stored int seconds are widened into an UnsignedInteger when read.
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_MINIMUM_RECONNECT_TIME,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(this.scMinimumReconnectTime));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_MAXIMUM_RECONNECT_TIME,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(this.scMaximumReconnectTime));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_CONNECT_WAIT_TIMEOUT,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(this.scConnectWaitTimeout));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DISCONNECT_WAIT_TIMEOUT,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(this.scDisconnectWaitTimeout));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HEARTBEAT_TIMEOUT,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(this.scHeartbeatTimeout));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.OPERATIONAL_CERTIFICATE_FILE,
                () -> SecureConnectNetworkPortObject.nullToNull(this.operationalCertificateFile));
        registerListProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.ISSUER_CERTIFICATE_FILES,
                () -> List.copyOf(this.issuerCertificateFiles));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.CERTIFICATE_SIGNING_REQUEST_FILE,
                () -> SecureConnectNetworkPortObject.nullToNull(this.certificateSigningRequestFile));
        registerProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.FILE_SIZE,
                () -> new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(this.fileSize));
        // The decoded UnsignedInteger is unwrapped to its long value and stored; a decode failure
        // throws from decodeSingleValue before the assignment, so the old size is kept.
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.FILE_SIZE,
                valueBytes -> this.fileSize =
                        decodeSingleValue(valueBytes,
                                io.raldenia.edge.bacnet.type.primitive.UnsignedInteger::decode).value());
        // String writers store the decoded CharacterString itself, and the matching reader returns
        // that same object unless it is null.
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_PRIMARY_HUB_URI,
                valueBytes -> this.scPrimaryHubUri = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.primitive.CharacterString::decode));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_FAILOVER_HUB_URI,
                valueBytes -> this.scFailoverHubUri = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.primitive.CharacterString::decode));
        // Boolean writers unwrap the decoded BacnetBoolean to a primitive, and the reader wraps it
        // again on each read.
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HUB_FUNCTION_ENABLE,
                valueBytes -> this.scHubFunctionEnable =
                        decodeSingleValue(valueBytes,
                                io.raldenia.edge.bacnet.type.primitive.BacnetBoolean::decode).value());
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HUB_FUNCTION_BINDING,
                valueBytes -> this.scHubFunctionBinding = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.primitive.CharacterString::decode));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_INITIATE_ENABLE,
                valueBytes -> this.scDirectConnectInitiateEnable =
                        decodeSingleValue(valueBytes,
                                io.raldenia.edge.bacnet.type.primitive.BacnetBoolean::decode).value());
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_ACCEPT_ENABLE,
                valueBytes -> this.scDirectConnectAcceptEnable =
                        decodeSingleValue(valueBytes,
                                io.raldenia.edge.bacnet.type.primitive.BacnetBoolean::decode).value());
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_BINDING,
                valueBytes -> this.scDirectConnectBinding = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.primitive.CharacterString::decode));
        // decodeSeconds refuses a value outside the int range with VALUE_OUT_OF_RANGE, so it is not
        // stored. The same conversion applies to the four timing writers that follow.
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_MINIMUM_RECONNECT_TIME,
                valueBytes -> this.scMinimumReconnectTime = decodeSeconds(valueBytes));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_MAXIMUM_RECONNECT_TIME,
                valueBytes -> this.scMaximumReconnectTime = decodeSeconds(valueBytes));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_CONNECT_WAIT_TIMEOUT,
                valueBytes -> this.scConnectWaitTimeout = decodeSeconds(valueBytes));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DISCONNECT_WAIT_TIMEOUT,
                valueBytes -> this.scDisconnectWaitTimeout = decodeSeconds(valueBytes));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HEARTBEAT_TIMEOUT,
                valueBytes -> this.scHeartbeatTimeout = decodeSeconds(valueBytes));
        // Only the failover hub connection status accepts a remote write among the status
        // properties, and the next updateFrom overwrites it with the transport's snapshot.
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_FAILOVER_HUB_CONNECTION_STATUS,
                valueBytes -> this.scFailoverHubConnectionStatus = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.constructed.SCHubConnection::decode));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_HUB_FUNCTION_BINDING,
                valueBytes -> this.scHubFunctionBinding = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.primitive.CharacterString::decode));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.SC_DIRECT_CONNECT_BINDING,
                valueBytes -> this.scDirectConnectBinding = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.primitive.CharacterString::decode));
        // Certificate file references are decoded as ObjectIdentifier values; the issuer
        // certificate list has a reader but no writer.
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.OPERATIONAL_CERTIFICATE_FILE,
                valueBytes -> this.operationalCertificateFile = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier::decode));
        registerWritableProperty(
                io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier.CERTIFICATE_SIGNING_REQUEST_FILE,
                valueBytes -> this.certificateSigningRequestFile = decodeSingleValue(valueBytes,
                        io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier::decode));
    }

    /**
     * Decodes one UnsignedInteger and narrows it to int for the timing fields. Example: 300 passes
     * the check and is returned as 300, while 3000000000 is above 2147483647 and throws, so the
     * caller's assignment never runs.
     */
    private static int decodeSeconds(final byte[] valueBytes)
            throws io.raldenia.edge.bacnet.exception.ServiceException {
        final long seconds = decodeSingleValue(valueBytes,
                io.raldenia.edge.bacnet.type.primitive.UnsignedInteger::decode).value();
        // The check is made on the long value before the cast, because casting first would wrap
        // large values into wrong or negative ints.
        if (seconds > Integer.MAX_VALUE) {
            throw new io.raldenia.edge.bacnet.exception.ServiceException(
                    io.raldenia.edge.bacnet.type.enumerated.ErrorClass.PROPERTY,
                    io.raldenia.edge.bacnet.type.enumerated.ErrorCode.VALUE_OUT_OF_RANGE,
                    "Value " + seconds + " is out of range");
        }
        // After the check the value fits in an int, so the cast keeps it unchanged; for example,
        // 60 stays 60.
        return (int) seconds;
    }

    /**
     * Maps a Java null to BacnetNull.INSTANCE so unset properties are read as a BACnet null value
     * instead of a missing result; non-null values pass through unchanged.
     */
    private static io.raldenia.edge.bacnet.type.Encodable nullToNull(final io.raldenia.edge.bacnet.type.Encodable value) {
        return value == null ? io.raldenia.edge.bacnet.type.primitive.BacnetNull.INSTANCE : value;
    }

    /**
     * Reads the volatile field, so the result reflects the latest updateHubStatus or updateFrom
     * call.
     */
    public io.raldenia.edge.bacnet.type.enumerated.SCHubConnectorState scHubConnectorState() {
        return this.scHubConnectorState;
    }

    /**
     * Stores the Secure Connect port settings as the values surfaced by the SC_*
     * properties and applies the network number; the transport itself is not
     * reconfigured here.
     */
    public void configure(final ScPortSettings settings) {
        // A null URI leaves the field null, which reads back as BacnetNull; a non-null string is
        // wrapped in a new CharacterString.
        this.scPrimaryHubUri = settings.primaryHubUri() == null
                ? null : new io.raldenia.edge.bacnet.type.primitive.CharacterString(settings.primaryHubUri());
        this.scFailoverHubUri = settings.failoverHubUri() == null
                ? null : new io.raldenia.edge.bacnet.type.primitive.CharacterString(settings.failoverHubUri());
        this.scHubFunctionEnable = settings.hubFunctionEnable();
        // Each accept URI is wrapped in a CharacterString and collected into an unmodifiable list;
        // the record has already replaced a null list with an empty one.
        this.scHubFunctionAcceptUris = settings.hubFunctionAcceptUris().stream()
                .map(io.raldenia.edge.bacnet.type.primitive.CharacterString::new).toList();
        this.scHubFunctionBinding = settings.hubFunctionBinding() == null
                ? null : new io.raldenia.edge.bacnet.type.primitive.CharacterString(settings.hubFunctionBinding());
        this.scDirectConnectInitiateEnable = settings.directConnectInitiateEnable();
        this.scDirectConnectAcceptEnable = settings.directConnectAcceptEnable();
        this.scDirectConnectAcceptUris = settings.directConnectAcceptUris().stream()
                .map(io.raldenia.edge.bacnet.type.primitive.CharacterString::new).toList();
        this.scDirectConnectBinding = settings.directConnectBinding() == null
                ? null : new io.raldenia.edge.bacnet.type.primitive.CharacterString(settings.directConnectBinding());
        // Timing values are stored exactly as given, without the int-range check that remote
        // writes go through in decodeSeconds.
        this.scMinimumReconnectTime = settings.minimumReconnectTimeSeconds();
        this.scMaximumReconnectTime = settings.maximumReconnectTimeSeconds();
        this.scConnectWaitTimeout = settings.connectWaitTimeoutSeconds();
        this.scDisconnectWaitTimeout = settings.disconnectWaitTimeoutSeconds();
        this.scHeartbeatTimeout = settings.heartbeatTimeoutSeconds();
        // The network number goes to the parent object; this is the only setting not held in a
        // field of this class.
        setNetworkNumber(settings.networkNumber());
    }

    /** The Secure Connect port configuration. */
    public record ScPortSettings(String primaryHubUri, String failoverHubUri, boolean hubFunctionEnable,
            List<String> hubFunctionAcceptUris, String hubFunctionBinding, boolean directConnectInitiateEnable,
            boolean directConnectAcceptEnable, List<String> directConnectAcceptUris, String directConnectBinding,
            int minimumReconnectTimeSeconds, int maximumReconnectTimeSeconds, int connectWaitTimeoutSeconds,
            int disconnectWaitTimeoutSeconds, int heartbeatTimeoutSeconds, int networkNumber) {

        /**
         * Turns null URI lists into empty lists and copies non-null ones, so later changes to the
         * caller's list do not reach the settings; List.copyOf also throws if an element is null.
         */
        public ScPortSettings {
            hubFunctionAcceptUris = hubFunctionAcceptUris == null ? List.of() : List.copyOf(hubFunctionAcceptUris);
            directConnectAcceptUris = directConnectAcceptUris == null ? List.of() : List.copyOf(directConnectAcceptUris);
        }

        /** A node-only (no hub function, no direct accept) Secure Connect config. */
        public static ScPortSettings nodeOnly(final String primaryHubUri, final String failoverHubUri,
                final int networkNumber) {
            // Fills in a hub-client-only profile: hub function off, no accept URIs, null bindings,
            // direct connect neither initiated nor accepted, minimum reconnect 1, maximum
            // reconnect 60, and connect wait, disconnect wait and heartbeat timeouts of 5 each.
            return new ScPortSettings(primaryHubUri, failoverHubUri, false, List.of(), null,
                    false, false, List.of(), null, 1, 60, 5, 5, 5, networkNumber);
        }
    }

    /**
     * Updates the hub-connector state and the primary-hub connection status.
     *
     * @param state   the reported hub-connector state
     * @param primary the primary hub's connection status, or {@code null}
     */
    public void updateHubStatus(
            final io.raldenia.edge.bacnet.type.enumerated.SCHubConnectorState state,
            final io.raldenia.edge.bacnet.type.constructed.SCHubConnection primary) {
        // The two volatile writes happen one after the other, not as one unit, so a concurrent
        // reader can see the new state with the old primary status; the failover status is not
        // touched here.
        this.scHubConnectorState = state;
        this.scPrimaryHubConnectionStatus = primary;
    }

    /**
     * Folds a runtime status snapshot from the Secure Connect transport into the
     * observable hub state — hub connector state plus the hub, direct-connect and
     * failed-request observables.
     *
     * @param status the status snapshot
     */
    public void updateFrom(final ScNetworkStatus status) {
        // Replaces every transport-driven field from one snapshot; the configured URIs, bindings,
        // enables and timers are left as they are.
        this.scHubConnectorState = status.hubConnectorState();
        // An empty Optional becomes null, which the property reader then reports as BacnetNull.
        this.scPrimaryHubConnectionStatus = status.primaryHubConnection().orElse(null);
        this.scFailoverHubConnectionStatus = status.failoverHubConnection().orElse(null);
        // The snapshot's lists are stored as given; the property readers copy them on each read.
        this.scHubFunctionConnectionStatus = status.hubFunctionConnections();
        this.scDirectConnectConnectionStatus = status.directConnections();
        this.scFailedConnectionRequests = status.failedConnectionRequests();
    }
}
