package io.raldenia.edge.bacnet.transport.sc.websocket;

import java.net.URI;

/**
 * Factory for outbound (client-initiated) WebSocket connections used by BACnet/SC.
 */
public interface ScWebSocketClient {

    /**
     * Creates an outbound WebSocket connection to the given URI.
     *
     * @param uri the wss:// endpoint URI
     * @param subprotocol the WebSocket subprotocol name (e.g. hub.bsc.bacnet.org)
     * @param listener the event listener notified of open/message/close/error
     * @return an outbound connection
     */
    ScWebSocket connect(URI uri, String subprotocol, ScWebSocketListener listener);
}
