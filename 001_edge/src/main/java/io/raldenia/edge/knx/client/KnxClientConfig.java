package io.raldenia.edge.knx.client;

import io.raldenia.edge.common.concurrent.BackoffPolicy;
import io.raldenia.edge.knx.cemi.IndividualAddress;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Objects;

/**
 * Configuration for a {@link KnxClient}.
 *
 * @param routerAddress address of the KNXnet/IP router
 * @param localPort     local UDP port to bind (0 = ephemeral)
 * @param sourceAddress KNX individual address used as source (default 0.0.0)
 * @param requestTimeout per-request timeout (default 3 s)
 * @param heartbeatInterval heartbeat interval (default 60 s)
 * @param maxRetries    retry budget, non-negative
 * @param backoffPolicy pacing between retries
 */
public record KnxClientConfig(
        InetSocketAddress routerAddress,
        int localPort,
        IndividualAddress sourceAddress,
        Duration requestTimeout,
        Duration heartbeatInterval,
        int maxRetries,
        BackoffPolicy backoffPolicy) {

    /**
     * KNXnet/IP UDP port. Discovery accepts a multicast target only on this port together with the
     * group below.
     */
    public static final int DEFAULT_PORT = 3671;
    public static final String DEFAULT_MULTICAST_GROUP = "224.0.23.12";

    public KnxClientConfig {
        Objects.requireNonNull(routerAddress, "routerAddress must not be null");
        // Zero is accepted and means an ephemeral port. 65535 is the highest UDP port number.
        if (localPort < 0 || localPort > 65535) {
            throw new IllegalArgumentException("localPort must be in [0, 65535]: " + localPort);
        }
        // A null field falls back to its default instead of failing. Only routerAddress is
        // mandatory.
        sourceAddress = sourceAddress == null ? new IndividualAddress(0, 0, 0) : sourceAddress;
        requestTimeout = requestTimeout == null ? Duration.ofSeconds(3) : requestTimeout;
        heartbeatInterval = heartbeatInterval == null ? Duration.ofSeconds(60) : heartbeatInterval;
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must be non-negative: " + maxRetries);
        }
        backoffPolicy = backoffPolicy == null ? BackoffPolicy.DEFAULT : backoffPolicy;
    }

    /**
     * Passes the same values the constructor would substitute for nulls, plus a retry budget of 2.
     */
    public static KnxClientConfig of(final InetSocketAddress routerAddress) {
        return new KnxClientConfig(
                routerAddress,
                0,
                new IndividualAddress(0, 0, 0),
                Duration.ofSeconds(3),
                Duration.ofSeconds(60),
                2,
                BackoffPolicy.DEFAULT);
    }
}
