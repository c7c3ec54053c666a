package io.raldenia.edge.knx.client;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Objects;

/**
 * Configuration for a KNXnet/IP client connection.
 *
 * @param routerAddress resolved IPv4 unicast router endpoint with a
 *        nonzero port
 * @param localAddress optional local bind (null = {@link #DEFAULT_LOCAL})
 * @param natAware NAT-aware mode (true in {@link #of})
 * @param responseTimeout read response timeout, at least 1 ms
 * @param connectTimeout connect deadline for
 *        {@code KnxClients.connectAsync}, at least 1 ms
 * @param maxPendingReads pending-read cap, must be positive
 */
public record KnxConnectionConfig(
        InetSocketAddress routerAddress,
        InetSocketAddress localAddress,
        boolean natAware,
        Duration responseTimeout,
        Duration connectTimeout,
        int maxPendingReads) {

    public static final Duration DEFAULT_RESPONSE_TIMEOUT = Duration.ofSeconds(3);
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);
    public static final int DEFAULT_MAX_PENDING_READS = 64;
    /**
     * Wildcard address with an ephemeral port. It is assigned as is, without passing through
     * validateEndpoint.
     */
    public static final InetSocketAddress DEFAULT_LOCAL = new InetSocketAddress("0.0.0.0", 0);

    public KnxConnectionConfig {
        // The remote must be a concrete router: a wildcard address or port 0 is rejected. The
        // local bind allows both.
        routerAddress = validateEndpoint(routerAddress, "routerAddress", false);
        localAddress = localAddress == null
                ? DEFAULT_LOCAL
                : validateEndpoint(localAddress, "localAddress", true);
        // Both durations are required. A null value fails with NullPointerException rather than
        // IllegalArgumentException.
        responseTimeout = validateDuration(responseTimeout, "responseTimeout");
        connectTimeout = validateDuration(connectTimeout, "connectTimeout");
        // Zero is rejected along with negative values.
        if (maxPendingReads <= 0) {
            throw new IllegalArgumentException(
                    "maxPendingReads must be positive, got " + maxPendingReads);
        }
    }

    /** Convenience: default settings against the given router. */
    public static KnxConnectionConfig of(InetSocketAddress routerAddress) {
        // natAware is true here. Use the canonical constructor to turn it off.
        return new KnxConnectionConfig(routerAddress, null, true,
                DEFAULT_RESPONSE_TIMEOUT, DEFAULT_CONNECT_TIMEOUT, DEFAULT_MAX_PENDING_READS);
    }

    /** Accepts only resolved IPv4 endpoints that are neither multicast nor broadcast. */
    private static InetSocketAddress validateEndpoint(InetSocketAddress ep, String name, boolean local) {
        if (ep == null) {
            // The constructor maps a null local address to DEFAULT_LOCAL before calling this, so
            // this branch is reached only from other callers.
            if (local) {
                return null;
            }
            throw new IllegalArgumentException(name + " is required");
        }
        if (ep.isUnresolved()) {
            throw new IllegalArgumentException(name + " must be resolved: " + ep);
        }
        final InetAddress address = ep.getAddress();
        if (!(address instanceof Inet4Address)) {
            throw new IllegalArgumentException(name + " must be an IPv4 address: " + address);
        }
        if (address.isMulticastAddress()) {
            throw new IllegalArgumentException(name + " must not be multicast: " + address);
        }
        if (address.getHostAddress().equals("255.255.255.255")) {
            throw new IllegalArgumentException(name + " must not be broadcast: " + address);
        }
        if (!local && (address.isAnyLocalAddress() || ep.getPort() == 0)) {
            // A wildcard or portless endpoint used as the remote is not
            // a router; 0.0.0.0:0 stays valid as an "any" local bind.
            throw new IllegalArgumentException(
                    name + " must be a unicast address with a nonzero port: " + ep);
        }
        if (local && (ep.getPort() < 0)) {
            throw new IllegalArgumentException(name + " has an invalid port: " + ep);
        }
        return ep;
    }

    private static Duration validateDuration(Duration duration, String name) {
        Objects.requireNonNull(duration, name + " is required");
        try {
            // toMillis truncates, so anything under 1 ms, such as 999 µs, counts as 0 and is
            // rejected. Negative durations fail as well.
            if (duration.toMillis() < 1) {
                throw new IllegalArgumentException(
                        name + " must be at least 1 ms: " + duration);
            }
        } catch (ArithmeticException e) {
            // Durations too large for a long of milliseconds are reported as
            // IllegalArgumentException, like the other checks here.
            throw new IllegalArgumentException(
                    name + " overflows millisecond range: " + duration, e);
        }
        return duration;
    }
}
