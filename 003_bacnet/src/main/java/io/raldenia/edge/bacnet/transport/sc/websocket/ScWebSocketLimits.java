package io.raldenia.edge.bacnet.transport.sc.websocket;

/**
 * BACnet/SC WebSocket-layer resource caps: the RFC 6455 incoming frame size,
 * connection-loss timeout, idle timeout, pending-connection cap and max concurrent
 * connections cap. Negative values are clamped to {@code 0}.
 *
 * <p>The record also carries connect-rate caps used by {@link ConnectRateLimiter}
 * in the WebSocket server handshake. The shorter constructor sets them to {@code 0}.
 *
 * @param maxFrameSize            the largest incoming RFC 6455 frame, in bytes
 * @param maxConnections          the maximum concurrent WebSocket connections
 * @param connectionLostTimeoutSeconds the server connection-lost (PING/PONG) timeout, in seconds
 * @param idleTimeoutMillis       the client idle timeout (0 = disabled), in milliseconds
 * @param maxPendingConnections   the maximum queued (not-yet-established) connections
 * @param connectRatePerSecondPerIp the max SC handshakes per remote-IP per second
 * @param connectRatePerSecondGlobal the max SC handshakes total per second
 */
public record ScWebSocketLimits(
        int maxFrameSize,
        int maxConnections,
        int connectionLostTimeoutSeconds,
        long idleTimeoutMillis,
        int maxPendingConnections,
        int connectRatePerSecondPerIp,
        int connectRatePerSecondGlobal) {

    /** Default limits. */
    public static final ScWebSocketLimits DEFAULT = new ScWebSocketLimits(
            65536, 128, 60, 300_000L, 50, 0, 0);

    /**
     * Constructor without connect-rate caps; the rate caps are set to {@code 0}.
     *
     * @param maxFrameSize            see the canonical constructor
     * @param maxConnections          see the canonical constructor
     * @param connectionLostTimeoutSeconds see the canonical constructor
     * @param idleTimeoutMillis       see the canonical constructor
     * @param maxPendingConnections   see the canonical constructor
     */
    public ScWebSocketLimits(final int maxFrameSize, final int maxConnections,
            final int connectionLostTimeoutSeconds, final long idleTimeoutMillis,
            final int maxPendingConnections) {
        // Both rate caps become 0, the same values DEFAULT carries.
        this(maxFrameSize, maxConnections, connectionLostTimeoutSeconds, idleTimeoutMillis,
                maxPendingConnections, 0, 0);
    }

    /**
     * Runs on every construction path, including this five-argument constructor and every
     * with-method, so no negative value survives. Example: withMaxConnections(-5) yields 0, which
     * the server treats as no connection cap. An idle timeout of 0 means disabled. A frame size of
     * 0 is passed unchanged to Draft_6455.
     */
    public ScWebSocketLimits {
        maxFrameSize = Math.max(0, maxFrameSize);
        maxConnections = Math.max(0, maxConnections);
        connectionLostTimeoutSeconds = Math.max(0, connectionLostTimeoutSeconds);
        idleTimeoutMillis = Math.max(0L, idleTimeoutMillis);
        maxPendingConnections = Math.max(0, maxPendingConnections);
        connectRatePerSecondPerIp = Math.max(0, connectRatePerSecondPerIp);
        connectRatePerSecondGlobal = Math.max(0, connectRatePerSecondGlobal);
    }

    /**
     * Returns a copy with the incoming frame-size cap replaced.
     *
     * @param newMaxFrameSize the new frame-size cap, in bytes
     * @return the revised limits
     */
    public ScWebSocketLimits withMaxFrameSize(final int newMaxFrameSize) {
        // Every with-method rebuilds all seven fields in order. A new record component must be
        // added to each of them, or it is silently reset or dropped.
        return new ScWebSocketLimits(newMaxFrameSize, maxConnections,
                connectionLostTimeoutSeconds, idleTimeoutMillis, maxPendingConnections,
                connectRatePerSecondPerIp, connectRatePerSecondGlobal);
    }

    /**
     * Returns a copy with the concurrent-connection cap replaced.
     *
     * @param newMaxConnections the new cap
     * @return the revised limits
     */
    public ScWebSocketLimits withMaxConnections(final int newMaxConnections) {
        return new ScWebSocketLimits(maxFrameSize, newMaxConnections,
                connectionLostTimeoutSeconds, idleTimeoutMillis, maxPendingConnections,
                connectRatePerSecondPerIp, connectRatePerSecondGlobal);
    }

    /**
     * Returns a copy with the connection-lost timeout replaced.
     *
     * @param newConnectionLostTimeoutSeconds the new timeout, in seconds
     * @return the revised limits
     */
    public ScWebSocketLimits withConnectionLostTimeoutSeconds(
            final int newConnectionLostTimeoutSeconds) {
        return new ScWebSocketLimits(maxFrameSize, maxConnections,
                newConnectionLostTimeoutSeconds, idleTimeoutMillis, maxPendingConnections,
                connectRatePerSecondPerIp, connectRatePerSecondGlobal);
    }

    /**
     * Returns a copy with the idle timeout replaced.
     *
     * @param newIdleTimeoutMillis the new idle timeout, in milliseconds
     * @return the revised limits
     */
    public ScWebSocketLimits withIdleTimeoutMillis(final long newIdleTimeoutMillis) {
        return new ScWebSocketLimits(maxFrameSize, maxConnections,
                connectionLostTimeoutSeconds, newIdleTimeoutMillis, maxPendingConnections,
                connectRatePerSecondPerIp, connectRatePerSecondGlobal);
    }

    /**
     * Returns a copy with the pending-connection cap replaced.
     *
     * @param newMaxPendingConnections the new cap
     * @return the revised limits
     */
    public ScWebSocketLimits withMaxPendingConnections(final int newMaxPendingConnections) {
        return new ScWebSocketLimits(maxFrameSize, maxConnections,
                connectionLostTimeoutSeconds, idleTimeoutMillis, newMaxPendingConnections,
                connectRatePerSecondPerIp, connectRatePerSecondGlobal);
    }

    /**
     * Returns a copy with the per-IP connect-rate cap replaced. See {@link ConnectRateLimiter}
     * for the per-IP bucket semantics.
     *
     * @param newConnectRatePerSecondPerIp the new per-IP cap
     * @return the revised limits
     */
    public ScWebSocketLimits withConnectRatePerSecondPerIp(final int newConnectRatePerSecondPerIp) {
        // Goes through the compact constructor as well, so a negative rate becomes 0.
        return new ScWebSocketLimits(maxFrameSize, maxConnections,
                connectionLostTimeoutSeconds, idleTimeoutMillis, maxPendingConnections,
                newConnectRatePerSecondPerIp, connectRatePerSecondGlobal);
    }

    /**
     * Returns a copy with the global connect-rate cap replaced. See
     * {@link ConnectRateLimiter} for the global bucket semantics.
     *
     * @param newConnectRatePerSecondGlobal the new global cap
     * @return the revised limits
     */
    public ScWebSocketLimits withConnectRatePerSecondGlobal(
            final int newConnectRatePerSecondGlobal) {
        return new ScWebSocketLimits(maxFrameSize, maxConnections,
                connectionLostTimeoutSeconds, idleTimeoutMillis, maxPendingConnections,
                connectRatePerSecondPerIp, newConnectRatePerSecondGlobal);
    }

    @Override
    public String toString() {
        // Hand-written, so each field must be listed here explicitly; a new component is not
        // picked up automatically.
        return "ScWebSocketLimits{maxFrameSize=" + maxFrameSize
                + ", maxConnections=" + maxConnections
                + ", connectionLostTimeoutSeconds=" + connectionLostTimeoutSeconds
                + ", idleTimeoutMillis=" + idleTimeoutMillis
                + ", maxPendingConnections=" + maxPendingConnections
                + ", connectRatePerSecondPerIp=" + connectRatePerSecondPerIp
                + ", connectRatePerSecondGlobal=" + connectRatePerSecondGlobal + "}";
    }
}
