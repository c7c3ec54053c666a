package io.raldenia.edge.bacnet.transport.sc.websocket;

/**
 * Callback interface for BACnet/SC WebSocket lifecycle events.
 */
public interface ScWebSocketListener {

    /** Invoked when the connection opens. */
    void onOpen();

    /**
     * Invoked when a binary message (one BACnet/SC message) is received.
     *
     * @param message the received bytes
     */
    void onMessage(byte[] message);

    /**
     * Invoked when the connection closes.
     *
     * @param code   the WebSocket close code
     * @param reason the close reason
     * @param remote true when the close was initiated by the peer
     */
    void onClose(int code, String reason, boolean remote);

    /**
     * Invoked on a transport error.
     *
     * @param error the underlying failure
     */
    void onError(Throwable error);
}
