package io.raldenia.edge.bacnet.transport.sc.websocket;

import io.raldenia.edge.bacnet.transport.sc.security.ScTlsContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.LimitExceededException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScWebSocketServer wrapping the Java-WebSocket library. TLS is provided by the
 * SSL WebSocket factory built from the BACnet/SC TLS context. Applies the
 * configured {@link ScWebSocketLimits}: the RFC 6455 frame size, connection-loss
 * timeout, pending-connection cap, connect-rate caps and the max concurrent
 * connections cap are enforced at the WebSocket layer.
 */
public final class ScJavaWebSocketServer extends WebSocketServer implements ScWebSocketServer {

    private static final Logger log = LoggerFactory.getLogger(ScJavaWebSocketServer.class);

    /**
     * Throttle window for the rate-limit warnings: each counter logs at most once per 1000 ms, so
     * a connect flood cannot flood the log as well.
     */
    private static final long WARN_INTERVAL_MILLIS = 1000L;

    private final ScTlsContext tlsContext;
    private final Consumer<ScWebSocket> onConnect;
    private final ScWebSocketLimits limits;
    private final ConnectRateLimiter connectRateLimiter;
    /**
     * Maps each library connection to its wrapper. Entries are added in onOpen and removed in
     * onClose. Messages and errors for a connection not in the map are dropped.
     */
    private final ConcurrentMap<WebSocket, ScJavaWebSocket> connections = new ConcurrentHashMap<>();
    /** Last warn timestamps used to throttle the rate-limit warn logs (per-IP / global). */
    private final AtomicLong lastPerIpWarnMillis = new AtomicLong();
    /**
     * The two counters are kept apart so that steady per-IP rejections do not hide a global-rate
     * warning, and the reverse. Both start at 0, so the first rejection of each kind is logged.
     */
    private final AtomicLong lastGlobalWarnMillis = new AtomicLong();

    /**
     * Creates a WebSocket-server using the default {@link ScWebSocketLimits#DEFAULT} caps.
     *
     * @param address    the address to bind to
     * @param subprotocol the SC WebSocket subprotocol name (e.g. {@code hub.bsc.bacnet.org})
     * @param tlsContext the BACnet/SC TLS context
     * @param onConnect  the callback invoked once per accepted connection
     */
    public ScJavaWebSocketServer(final InetSocketAddress address, final String subprotocol,
            final ScTlsContext tlsContext, final Consumer<ScWebSocket> onConnect) {
        this(address, subprotocol, tlsContext, onConnect, ScWebSocketLimits.DEFAULT);
    }

    /**
     * Creates a WebSocket-server applying the supplied WebSocket-layer caps.
     *
     * @param address    the address to bind to
     * @param subprotocol the SC WebSocket subprotocol name
     * @param tlsContext the BACnet/SC TLS context
     * @param onConnect  the callback invoked once per accepted connection
     * @param limits     the WebSocket-layer caps (frame size, timeouts, pending/max connections)
     */
    public ScJavaWebSocketServer(final InetSocketAddress address, final String subprotocol,
            final ScTlsContext tlsContext, final Consumer<ScWebSocket> onConnect,
            final ScWebSocketLimits limits) {
        // Only this one draft is offered, with no extensions and only the given subprotocol.
        // Incoming frames larger than maxFrameSize are refused by the library.
        super(address, List.of(new Draft_6455(Collections.emptyList(),
                List.of(new Protocol(subprotocol)), limits.maxFrameSize())));
        this.tlsContext = tlsContext;
        this.onConnect = onConnect;
        this.limits = limits;
        this.connectRateLimiter = new ConnectRateLimiter(limits);
        // Set in the constructor so that every accepted channel is wrapped in TLS with the SC
        // parameters from the first byte.
        setWebSocketFactory(new ScSslWebSocketServerFactory(
                tlsContext.sslContext(), tlsContext.serverSslParameters()));
        // A value of 0, which clamping allows, turns off the library's PING/PONG lost-connection
        // check.
        setConnectionLostTimeout(limits.connectionLostTimeoutSeconds());
        setMaxPendingConnections(limits.maxPendingConnections());
    }

    @Override
    public void start() {
        // Runs the server's run loop on a virtual thread and returns at once; listening begins
        // asynchronously, and onStart logs it.
        Thread.startVirtualThread(this);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
            final WebSocket conn,
            final Draft draft,
            final ClientHandshake handshake)
            throws InvalidDataException {
        // Per-IP / global handshake rate cap (DoS guard) — evaluated before the capacity cap.
        final ConnectRateLimiter.Verdict rateVerdict = connectRateLimiter.tryAcquire(remoteIp(conn));
        // A handshake later refused by the connection cap has already been counted by the rate
        // limiter.
        if (rateVerdict != ConnectRateLimiter.Verdict.ACCEPTED) {
            // Any refusal other than GLOBAL_LIMITED is logged and throttled as per-IP.
            warnRateLimited(rateVerdict == ConnectRateLimiter.Verdict.GLOBAL_LIMITED
                    ? lastGlobalWarnMillis : lastPerIpWarnMillis,
                    rateVerdict == ConnectRateLimiter.Verdict.GLOBAL_LIMITED
                            ? "global connect" : "per-IP connect", conn);
            // Throwing from this hook rejects the handshake before onOpen, so the peer never
            // reaches the connections map or onConnect.
            throw new LimitExceededException(
                    "SC connection rate exceeded", 1003);
        }
        // A cap of 0 disables this check. With a cap of 128, the next handshake is refused while
        // 128 connections are open.
        if (limits.maxConnections() > 0 && getConnections().size() >= limits.maxConnections()) {
            log.warn("Rejecting SC WebSocket connection from {}: max connections ({}) reached",
                    conn.getRemoteSocketAddress(), limits.maxConnections());
            throw new LimitExceededException(
                    "Maximum SC WebSocket connections reached", 1003);
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, handshake);
    }

    /**
     * Key for the per-IP bucket: the numeric address when it is resolved, otherwise the host
     * string. Peers with no address all share the "<unknown>" bucket.
     */
    private static String remoteIp(final WebSocket conn) {
        final InetSocketAddress remote = conn == null ? null : conn.getRemoteSocketAddress();
        if (remote == null) {
            return "<unknown>";
        }
        final InetAddress address = remote.getAddress();
        return address == null ? remote.getHostString() : address.getHostAddress();
    }

    /** Warn-logs a rate-limit rejection at most once per {@link #WARN_INTERVAL_MILLIS} per counter. */
    private void warnRateLimited(final AtomicLong lastWarnMillis, final String kind,
            final WebSocket conn) {
        final long nowMillis = System.currentTimeMillis();
        final long last = lastWarnMillis.get();
        // Of several threads rejecting at the same moment, only the one whose compareAndSet wins
        // logs; the others skip without retrying. Example: with last=10_000, now=10_999 is
        // suppressed and now=11_000 logs.
        if (nowMillis - last >= WARN_INTERVAL_MILLIS
                && lastWarnMillis.compareAndSet(last, nowMillis)) {
            log.warn("Rejecting SC WebSocket connection from {}: {} rate exceeded",
                    conn == null ? "<unknown>" : conn.getRemoteSocketAddress(), kind);
        }
    }

    @Override
    public void onOpen(final WebSocket conn, final ClientHandshake handshake) {
        final ScJavaWebSocket socket = new ScJavaWebSocket(conn);
        // Registered before either callback runs, so onMessage, onError and onClose can find the
        // wrapper from that point on.
        connections.put(conn, socket);
        log.debug("SC WebSocket server accepted connection from {}", conn.getRemoteSocketAddress());
        socket.onOpen();
        if (onConnect != null) {
            onConnect.accept(socket);
        }
    }

    @Override
    public void onClose(final WebSocket conn, final int code, final String reason,
            final boolean remote) {
        // Removal stops any later event from reaching the wrapper. The result is null for a
        // connection that was never registered in onOpen.
        final ScJavaWebSocket socket = connections.remove(conn);
        if (socket != null) {
            socket.onClose(code, reason, remote);
        }
    }

    @Override
    public void onMessage(final WebSocket conn, final ByteBuffer message) {
        final ScJavaWebSocket socket = connections.get(conn);
        if (socket != null) {
            socket.onMessage(message);
        }
    }

    /**
     * Text frames are dropped without closing the connection.
     */
    @Override
    public void onMessage(final WebSocket conn, final String message) {
        // SC binary protocol; text frames are ignored.
    }

    @Override
    public void onError(final WebSocket conn, final Exception ex) {
        // A null connection carries an error that belongs to no client, so it is only logged.
        if (conn == null) {
            log.warn("SC WebSocket server error", ex);
            return;
        }
        final ScJavaWebSocket socket = connections.get(conn);
        if (socket != null) {
            socket.onError(ex);
        }
    }

    @Override
    public void onStart() {
        log.info("SC WebSocket server listening on {}", getAddress());
    }
}
