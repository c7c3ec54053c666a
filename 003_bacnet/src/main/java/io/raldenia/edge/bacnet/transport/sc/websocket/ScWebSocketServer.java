package io.raldenia.edge.bacnet.transport.sc.websocket;

import java.net.InetSocketAddress;

/**
 * Accepts incoming BACnet/SC WebSocket connections.
 */
public interface ScWebSocketServer {

    /**
     * Starts accepting connections.
     */
    void start();

    /**
     * Stops the server and drops open connections.
     *
     * @param timeoutMillis how long to wait for graceful shutdown
     * @throws InterruptedException if the wait is interrupted
     */
    void stop(int timeoutMillis) throws InterruptedException;

    /**
     * Returns the bound listen address (useful when binding to an ephemeral port).
     *
     * @return the bound socket address
     */
    InetSocketAddress getAddress();
}
