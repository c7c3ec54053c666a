package io.raldenia.edge.bacnet.transport.sc.websocket;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLSession;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ScWebSocket} backed by a {@code org.java_websocket.WebSocket} instance accepted by the
 * BACnet/SC server. Messages received while no listener is attached are buffered and then delivered,
 * in arrival order, once a listener is registered.
 */
final class ScJavaWebSocket implements ScWebSocket {
    private static final Logger log = LoggerFactory.getLogger(ScJavaWebSocket.class);

    private final WebSocket socket;
    /**
     * Guarded by this object's monitor.
     */
    private final List<byte[]> pendingMessages = new ArrayList<>();
    private volatile ScWebSocketListener listener;
    private volatile boolean open;

    ScJavaWebSocket(final WebSocket socket) {
        this.socket = Objects.requireNonNull(socket, "socket cannot be null");
        this.open = socket.isOpen();
    }

    @Override
    public CompletableFuture<Void> connect() {
        // A server-side connection is already established; only report its current state.
        this.open = socket.isOpen();
        return open ? CompletableFuture.completedFuture(null) : CompletableFuture.failedFuture(
                new IllegalStateException("Server socket is not open"));
    }

    @Override
    public void send(final byte[] data) {
        // Data sent after the socket closes is dropped without error.
        if (socket.isOpen()) {
            socket.send(data);
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    public boolean isConnected() {
        return socket.isOpen();
    }

    @Override
    public Optional<InetSocketAddress> remoteAddress() {
        return Optional.ofNullable(socket.getRemoteSocketAddress());
    }

    @Override
    public Optional<SSLSession> sslSession() {
        try {
            // A failure reading the TLS session is reported as no session.
            return socket.hasSSLSupport() ? Optional.ofNullable(socket.getSSLSession()) : Optional.empty();
        } catch (final RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public synchronized void setListener(final ScWebSocketListener listener) {
        // Synchronized with the buffering step in onMessage, so no message can slip between the
        // flush and the listener being set; messages arriving during the flush wait and follow in
        // order.
        this.listener = Objects.requireNonNull(listener, "listener cannot be null");
        // Flush anything that arrived before a listener was attached, preserving order.
        for (byte[] data : pendingMessages) {
            // Runs while the monitor is held, so new incoming messages block until the flush ends.
            listener.onMessage(data);
        }
        pendingMessages.clear();
    }

    /** Delivers a binary message received on the underlying socket. */
    void onMessage(final ByteBuffer buffer) {
        // Copies the remaining bytes and advances the buffer position.
        final byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        ScWebSocketListener current;
        synchronized (this) {
            current = listener;
            if (current == null) {
                pendingMessages.add(data.clone());
                return;
            }
        }
        // Delivered outside the monitor so the listener callback does not hold it.
        current.onMessage(data);
    }

    /** Called when the underlying socket opens. */
    void onOpen() {
        this.open = true;
        final var current = listener;
        // Open, close and error events before a listener is attached are not buffered; only
        // messages are.
        if (current != null) {
            current.onOpen();
        }
    }

    /** Called when the underlying socket closes. */
    void onClose(final int code, final String reason, final boolean remote) {
        this.open = false;
        final var current = listener;
        if (current != null) {
            current.onClose(code, reason, remote);
        }
    }

    /** Called when the underlying socket reports an error. */
    void onError(final Throwable error) {
        final var current = listener;
        if (current != null) {
            current.onError(error);
        } else {
            log.warn("SC WebSocket error before listener attached", error);
        }
    }
}
