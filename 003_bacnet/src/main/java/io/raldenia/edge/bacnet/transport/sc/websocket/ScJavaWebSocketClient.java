/*
 * Opens an outbound BACnet/SC WebSocket and presents it as an ScWebSocket. The constructors build
 * an InternalClient that offers exactly one subprotocol, applies the frame-size and
 * lost-connection limits, and uses the given SSL socket factory. connect starts the handshake and
 * returns a future that onOpen completes, or that onClose or onError fails if they come first.
 * Library callbacks on InternalClient forward to the outer handlers, which pass them on to the
 * current listener; messages that arrive while no listener is set are dropped.
 */
package io.raldenia.edge.bacnet.transport.sc.websocket;

import io.raldenia.edge.bacnet.transport.sc.security.ScTlsContext;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client WebSocket implementation backed by {@link WebSocketClient}, supporting TLS via
 * {@link ScTlsContext}.
 */
public final class ScJavaWebSocketClient implements ScWebSocket {
    private static final Logger log = LoggerFactory.getLogger(ScJavaWebSocketClient.class);

    private final InternalClient client;
    /**
     * Settled at most once, by whichever comes first: open, close-before-open, or an error.
     */
    private final CompletableFuture<Void> connected = new CompletableFuture<>();
    /**
     * Volatile so callbacks on the library's thread see updates; it may be replaced or set to null
     * at any time.
     */
    private volatile ScWebSocketListener listener;

    public ScJavaWebSocketClient(final URI uri, final String subprotocol, final ScTlsContext tlsContext) {
        this(uri, subprotocol, tlsContext, ScWebSocketLimits.DEFAULT);
    }

    public ScJavaWebSocketClient(final URI uri,
                                 final String subprotocol,
                                 final ScTlsContext tlsContext,
                                 final ScWebSocketLimits limits) {
        // The TLS context supplies the socket factory, wrapped with its client SSL parameters, and
        // the hostname-verification setting.
        this(uri, subprotocol, new ScSslSocketFactory(tlsContext.socketFactory(), tlsContext.clientSslParameters()),
                limits, tlsContext.isHostnameVerificationEnabled());
    }

    ScJavaWebSocketClient(final URI uri, final String subprotocol, final SSLSocketFactory socketFactory) {
        // These package-private forms leave hostname verification off.
        this(uri, subprotocol, socketFactory, ScWebSocketLimits.DEFAULT, false);
    }

    ScJavaWebSocketClient(final URI uri,
                          final String subprotocol,
                          final SSLSocketFactory socketFactory,
                          final ScWebSocketLimits limits) {
        this(uri, subprotocol, socketFactory, limits, false);
    }

    ScJavaWebSocketClient(final URI uri,
                          final String subprotocol,
                          final SSLSocketFactory socketFactory,
                          final ScWebSocketLimits limits,
                          final boolean verifyHostname) {
        this.client = new InternalClient(uri, subprotocol, socketFactory, limits, verifyHostname);
    }

    @Override
    public CompletableFuture<Void> connect() {
        client.connect();
        // thenRun returns a dependent stage, so a caller cancelling or completing it does not
        // settle the internal future.
        return connected.thenRun(() -> {});
    }

    @Override
    public void send(final byte[] data) {
        // Data sent while the socket is not open is silently dropped.
        if (client.isOpen()) {
            client.send(data);
        }
    }

    @Override
    public void close() {
        client.close();
    }

    @Override
    public boolean isConnected() {
        return client.isOpen();
    }

    @Override
    public Optional<InetSocketAddress> remoteAddress() {
        InetSocketAddress remote = client.getRemoteSocketAddress();
        if (remote != null) {
            return Optional.of(remote);
        }
        // Without an established socket, fall back to an unresolved address from the target URI.
        URI uri = client.getURI();
        if (uri.getHost() == null) {
            return Optional.empty();
        }
        int port = uri.getPort() != -1 ? uri.getPort() : ("wss".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        return Optional.of(InetSocketAddress.createUnresolved(uri.getHost(), port));
    }

    @Override
    public Optional<SSLSession> sslSession() {
        try {
            // A failure while reading the session is reported as no session.
            return client.hasSSLSupport() ? Optional.ofNullable(client.getSSLSession()) : Optional.empty();
        } catch (final RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public void setListener(final ScWebSocketListener listener) {
        // Nothing is buffered, so messages received before a listener is set are lost.
        this.listener = listener;
    }

    private void onOpen() {
        log.debug("SC WebSocket client opened to {}", client.getURI());
        // The future is completed before the listener runs, so anything waiting on connect
        // proceeds even if the listener throws.
        connected.complete(null);
        final var current = listener;
        if (current != null) {
            current.onOpen();
        }
    }

    private void onMessage(final ByteBuffer bytes) {
        final byte[] data = new byte[bytes.remaining()];
        // Copies the remaining bytes out of the buffer, advancing its position.
        bytes.get(data);

        final ScWebSocketListener current = listener;
        if (current != null) {
            current.onMessage(data);
        }
    }

    private void onClose(final int code, final String reason, final boolean remote) {
        log.debug("SC WebSocket client closed: code={} reason={} remote={}", code, reason, remote);
        // A close before open fails connect; a close after open only notifies the listener.
        if (!connected.isDone()) {
            connected.completeExceptionally(new IllegalStateException("WebSocket closed before open: " + reason));
        }
        final ScWebSocketListener current = listener;
        if (current != null) {
            current.onClose(code, reason, remote);
        }
    }

    private void onError(final Exception ex) {
        log.warn("SC WebSocket client error", ex);
        // An error after open leaves the already completed future unchanged.
        if (!connected.isDone()) {
            connected.completeExceptionally(ex);
        }
        final ScWebSocketListener current = listener;
        if (current != null) {
            current.onError(ex);
        }
    }

    private final class InternalClient extends WebSocketClient {
        private final boolean verifyHostname;

        InternalClient(final URI uri,
                       final String subprotocol,
                       final SSLSocketFactory socketFactory,
                       final ScWebSocketLimits limits,
                       final boolean verifyHostname) {
            // No extensions, a single offered protocol equal to the subprotocol, and the limits'
            // frame size as the draft's input size cap.
            super(uri, new Draft_6455(Collections.emptyList(),
                    List.of(new Protocol(subprotocol)), limits.maxFrameSize()));
            this.verifyHostname = verifyHostname;
            // The socket factory must be set before connect so the handshake runs over it.
            setSocketFactory(socketFactory);
            // Measured in seconds; it sets when the library treats a silent connection as lost.
            setConnectionLostTimeout(limits.connectionLostTimeoutSeconds());
            // Send small frames without Nagle delay.
            setTcpNoDelay(true);
        }

        /**
         * super is not called, so nothing else is applied here; only endpoint identification is
         * added, and only when requested.
         */
        @Override
        protected void onSetSSLParameters(final SSLParameters sslParameters) {
            // Hostname verification is enabled only when explicitly requested.
            if (verifyHostname) {
                // "HTTPS" endpoint identification makes the TLS layer check that the server
                // certificate matches the URI host.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            }
        }

        @Override
        public void onOpen(final ServerHandshake handshake) {
            // Library callbacks are forwarded to the outer instance so the connect future and the
            // listener are handled in one place.
            ScJavaWebSocketClient.this.onOpen();
        }

        @Override
        public void onMessage(final String message) {
            // Text frames are ignored.
        }

        @Override
        public void onMessage(final ByteBuffer bytes) {
            ScJavaWebSocketClient.this.onMessage(bytes);
        }

        @Override
        public void onClose(final int code, final String reason, final boolean remote) {
            ScJavaWebSocketClient.this.onClose(code, reason, remote);
        }

        @Override
        public void onError(final Exception ex) {
            ScJavaWebSocketClient.this.onError(ex);
        }
    }
}
