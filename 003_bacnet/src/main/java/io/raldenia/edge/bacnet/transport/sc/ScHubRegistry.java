package io.raldenia.edge.bacnet.transport.sc;

import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread-safe VMAC → {@link ScConnection} registry owned by the hub
 * ({@link ScNetwork}). Bundles the map operations (register, deregister,
 * snapshot, prune) in a single small component that the network constructs
 * and owns.
 *
 * <p>Thread-safety: every public method is safe to call from any thread.
 * {@code register} while a connection with the matching VMAC is already
 * present replaces the previous entry — a peer might reconnect before the
 * hub detected the old drop, so the latest registration wins.
 */
public final class ScHubRegistry {

    private final long heartbeatTimeoutMillis;
    private final Clock clock;
    private final ConcurrentMap<ScVmac, ScConnection> connections = new ConcurrentHashMap<>();

    public ScHubRegistry(final long heartbeatTimeoutMillis) {
        this(heartbeatTimeoutMillis, Clock.systemUTC());
    }

    /** Test-friendly ctor that lets a fake {@link Clock} drive pruning decisions. */
    public ScHubRegistry(final long heartbeatTimeoutMillis, final Clock clock) {
        // A zero or negative timeout would make nearly every connected entry look expired on the
        // first prune, so it is rejected here.
        if (heartbeatTimeoutMillis <= 0) {
            throw new IllegalArgumentException("heartbeatTimeoutMillis must be positive");
        }
        this.heartbeatTimeoutMillis = heartbeatTimeoutMillis;
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Register (or replace) a connection under {@code vmac}. */
    public void register(final ScVmac vmac, final ScConnection connection) {
        Objects.requireNonNull(vmac, "vmac");
        Objects.requireNonNull(connection, "connection");
        // The connection displaced by put is not closed here.
        connections.put(vmac, connection);
    }

    /** Remove {@code vmac}, closing its connection. Returns {@code true} if an entry existed. */
    public boolean deregister(final ScVmac vmac) {
        Objects.requireNonNull(vmac, "vmac");
        // Unconditional removal: whatever connection is currently under the VMAC is closed, even
        // one registered after the caller looked it up.
        final ScConnection removed = connections.remove(vmac);
        if (removed != null) {
            removed.close();
            return true;
        }
        return false;
    }

    /**
     * Remove {@code vmac} only if it is still backed by the supplied
     * connection — the compare-and-swap prevents a stale pump thread from
     * kicking out a newer entry registered under the same VMAC after a peer
     * reconnect.
     */
    public boolean deregister(final ScVmac vmac, final ScConnection connection) {
        Objects.requireNonNull(vmac, "vmac");
        Objects.requireNonNull(connection, "connection");
        // Removes only while the VMAC still maps to this connection; close runs only when that
        // removal succeeded.
        final boolean removed = connections.remove(vmac, connection);
        if (removed) {
            connection.close();
        }
        return removed;
    }

    /** Snapshot view of every (VMAC, connection) pair. Callers may iterate freely. */
    public List<HubPeer> snapshot() {
        final List<HubPeer> result = new ArrayList<>(connections.size());
        // Iteration over the ConcurrentHashMap is weakly consistent: entries changed during the
        // loop may or may not appear, and no exception is thrown.
        for (final Map.Entry<ScVmac, ScConnection> entry : connections.entrySet()) {
            final ScConnection conn = entry.getValue();
            final X509Certificate peerCert = conn.peerCertificate();
            // The serial is lower-case hex from BigInteger.toString(16); without a certificate,
            // serial, subject and expiry are all null.
            result.add(new HubPeer(
                    entry.getKey(),
                    conn.isConnected(),
                    conn.lastActivity(),
                    peerCert == null ? null : peerCert.getSerialNumber().toString(16),
                    conn.remoteAddress().map(InetSocketAddress::getHostString).orElse(null),
                    peerCert == null ? null : peerCert.getSubjectX500Principal().getName(),
                    peerCert == null ? null : peerCert.getNotAfter().toInstant()));
        }
        return List.copyOf(result);
    }

    public boolean contains(final ScVmac vmac) {
        return connections.containsKey(vmac);
    }

    public int size() {
        return connections.size();
    }

    /**
     * Drop + close connections that have been idle > {@link #heartbeatTimeoutMillis}, and drop
     * (without closing) entries whose connection is no longer connected.
     */
    public List<ScVmac> prune() {
        // Example: with a 30000 ms timeout the deadline is now minus 30 s, and a connected entry
        // last active before that counts as expired.
        final Instant deadline = clock.instant().minusMillis(heartbeatTimeoutMillis);
        final List<ScVmac> removed = new ArrayList<>();
        // Iterates over a copied entry list so the removals below act on a fixed set of pairs.
        for (final Map.Entry<ScVmac, ScConnection> entry : new ArrayList<>(connections.entrySet())) {
            final ScVmac vmac = entry.getKey();
            final ScConnection conn = entry.getValue();
            final boolean expired = conn.isConnected() && conn.lastActivity().isBefore(deadline);
            if (expired || !conn.isConnected()) {
                // Conditional remove keeps a connection registered under the same VMAC after this
                // pass began; the VMAC is reported only if this exact pair was removed.
                if (connections.remove(vmac, conn)) {
                    removed.add(vmac);
                }
                // Expired connections are closed even when the conditional remove lost; entries
                // already disconnected are dropped but not closed.
                if (expired) {
                    conn.close();
                }
            }
        }
        return List.copyOf(removed);
    }

    /**
     * Immutable view of a registry entry exposed to external callers. The view
     * is a defensive snapshot: later mutations to the live {@link ScConnection}
     * do not retroactively change an already-returned {@link HubPeer} instance.
     *
     * <p>{@code certSerial} is the lower-case hex serial of the peer's
     * X.509 certificate, or {@code null} if the peer did not present an
     * X.509 certificate.
     *
     * @param vmac        the VMAC the hub keyed this connection under
     * @param connected   whether {@link ScConnection#isConnected()} is true at
     *                    snapshot time
     * @param lastActivity the peer's {@link ScConnection#lastActivity()}
     * @param certSerial  hex serial of the peer certificate, or {@code null}
     */
    public record HubPeer(ScVmac vmac,
                          boolean connected,
                          Instant lastActivity,
                          String certSerial,
                          String remoteAddress,
                          String certSubject,
                          Instant certNotAfter) {

        /**
         * Short 4-arg constructor. The remaining fields default to {@code null}.
         */
        public HubPeer(final ScVmac vmac, final boolean connected,
                       final Instant lastActivity, final String certSerial) {
            // Remote address, subject and certificate expiry are null in this form.
            this(vmac, connected, lastActivity, certSerial, null, null, null);
        }
    }
}
