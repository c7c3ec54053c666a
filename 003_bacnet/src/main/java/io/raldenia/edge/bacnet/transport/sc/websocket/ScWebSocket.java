package io.raldenia.edge.bacnet.transport.sc.websocket;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLSession;

/**
 * A message-oriented WebSocket connection used by BACnet/SC. Abstracts over the
 * underlying WebSocket implementation.
 */
public interface ScWebSocket {

    /**
     * Opens the connection asynchronously. The future completes once the connection is open,
     * exceptionally if it could not be established.
     *
     * @return a future completing when the connection is open
     */
    CompletableFuture<Void> connect();

    /**
     * Sends one binary BACnet/SC message.
     *
     * @param message the encoded BACnet/SC message bytes
     */
    void send(byte[] message);

    /**
     * Closes the connection.
     */
    void close();

    /**
     * Returns whether the connection is currently open.
     *
     * @return {@code true} if the connection is open
     */
    boolean isConnected();

    /**
     * Sets the listener notified of connection events.
     *
     * @param listener the listener
     */
    void setListener(ScWebSocketListener listener);

    /**
     * Returns the peer socket address once the TCP/SSL connection is established; empty otherwise.
     *
     * @return the remote peer address
     */
    default Optional<InetSocketAddress> remoteAddress() {
        // The default suits implementations that cannot expose the peer, so callers must handle
        // empty even after connect.
        return Optional.empty();
    }

    /**
     * Returns the established SSL session once the TLS handshake completes; empty otherwise.
     *
     * @return the SSL session
     */
    default Optional<SSLSession> sslSession() {
        // Empty both before the TLS handshake completes and for implementations that do not expose
        // the session.
        return Optional.empty();
    }
}
