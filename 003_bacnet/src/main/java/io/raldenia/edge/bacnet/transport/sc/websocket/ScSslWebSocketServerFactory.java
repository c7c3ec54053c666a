/*
 * Wraps each accepted socket channel in TLS by creating a server-mode SSLEngine from the given
 * context, applying the supplied SSLParameters, and handing it to SSLSocketChannel2 with the
 * executor. When no executor is passed in, it builds a single-thread scheduled executor and
 * records that it owns it, so close waits for that executor to stop.
 */
package io.raldenia.edge.bacnet.transport.sc.websocket;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side SSL WebSocket factory that applies the BACnet/SC {@link SSLParameters}
 * to the SSLEngine of each accepted channel.
 */
final class ScSslWebSocketServerFactory extends DefaultSSLWebSocketServerFactory {

    private static final Logger log =
            LoggerFactory.getLogger(ScSslWebSocketServerFactory.class);

    private static final long TERMINATION_AWAIT_SECONDS = 2L;

    private final SSLParameters sslParameters;
    /** True when the executor was created by this factory rather than supplied by the caller. */
    private final boolean ownExecutor;

    ScSslWebSocketServerFactory(final SSLContext sslContext,
            final SSLParameters sslParameters) {
        this(sslContext, null, sslParameters);
    }

    ScSslWebSocketServerFactory(final SSLContext sslContext,
            final ExecutorService executor,
            final SSLParameters sslParameters) {
        super(sslContext, executor == null
                ? Executors.newSingleThreadScheduledExecutor() : executor);
        this.sslParameters = sslParameters;
        // Only an executor built here is awaited on close; a caller-supplied executor is left to
        // its caller.
        this.ownExecutor = (executor == null);
    }

    @Override
    public ByteChannel wrapChannel(final SocketChannel channel, final SelectionKey key)
            throws IOException {
        final SSLEngine engine = sslcontext.createSSLEngine();
        // The engine takes the TLS server side of the accepted connection.
        engine.setUseClientMode(false);
        // The parameters are set on every new engine, because createSSLEngine starts from the
        // context's defaults.
        engine.setSSLParameters(sslParameters);
        log.trace("Applied SSLParameters to new server engine: {}", engine.getSSLParameters());
        return new SSLSocketChannel2(channel, engine, exec, key);
    }

    @Override
    public void close() {
        // The parent close runs first, since the wait below can only end before its timeout once
        // the executor has been shut down.
        super.close();
        // Wait for an executor created by this factory to terminate.
        if (ownExecutor && exec != null) {
            awaitExecutorTermination(exec);
        }
    }

    private static void awaitExecutorTermination(
            final ExecutorService service) {
        try {
            // Waits up to two seconds; on timeout, shutdownNow interrupts any task still running.
            if (!service.awaitTermination(TERMINATION_AWAIT_SECONDS, TimeUnit.SECONDS)) {
                log.warn("SC SSL WebSocket factory executor did not terminate in {} second(s); "
                        + "forcing shutdown", TERMINATION_AWAIT_SECONDS);
                service.shutdownNow();
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag for the caller, then still forces shutdown so no
            // executor thread is left behind.
            Thread.currentThread().interrupt();
            service.shutdownNow();
        }
    }
}
