package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.type.constructed.SCDirectConnection;
import io.raldenia.edge.bacnet.type.constructed.SCFailedConnectionRequest;
import io.raldenia.edge.bacnet.type.constructed.SCHubConnection;
import io.raldenia.edge.bacnet.type.constructed.SCHubFunctionConnection;
import io.raldenia.edge.bacnet.type.enumerated.SCHubConnectorState;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Snapshot of a BACnet/SC endpoint's hub + connection state.
 *
 * @param hubConnectorState               the hub-connector state
 * @param primaryHubConnection            the primary hub connection (if any)
 * @param failoverHubConnection           the failover hub connection (if any)
 * @param hubFunctionConnections          per-client hub-function connections
 * @param directConnections               direct peer connections
 * @param failedConnectionRequests        history of failed connect attempts
 */
public record ScNetworkStatus(
        SCHubConnectorState hubConnectorState,
        Optional<SCHubConnection> primaryHubConnection,
        Optional<SCHubConnection> failoverHubConnection,
        List<SCHubFunctionConnection> hubFunctionConnections,
        List<SCDirectConnection> directConnections,
        List<SCFailedConnectionRequest> failedConnectionRequests) {

    /** Default empty state — no hub connection, no connections to report. */
    public static final ScNetworkStatus EMPTY = new ScNetworkStatus(
            SCHubConnectorState.NO_HUB_CONNECTION, Optional.empty(), Optional.empty(),
            List.of(), List.of(), List.of());

    /**
     * Optionals must be non-null; an absent connection is Optional.empty().
     */
    public ScNetworkStatus {
        Objects.requireNonNull(hubConnectorState, "hubConnectorState cannot be null");
        Objects.requireNonNull(primaryHubConnection, "primaryHubConnection cannot be null");
        Objects.requireNonNull(failoverHubConnection, "failoverHubConnection cannot be null");
        // List.copyOf makes the lists immutable and detached from the caller's lists, and throws
        // NullPointerException on any null element.
        hubFunctionConnections = List.copyOf(
                Objects.requireNonNull(hubFunctionConnections, "hubFunctionConnections cannot be null"));
        directConnections = List.copyOf(
                Objects.requireNonNull(directConnections, "directConnections cannot be null"));
        failedConnectionRequests = List.copyOf(
                Objects.requireNonNull(failedConnectionRequests, "failedConnectionRequests cannot be null"));
    }

}
