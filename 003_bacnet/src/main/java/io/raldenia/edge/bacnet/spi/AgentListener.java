package io.raldenia.edge.bacnet.spi;

import io.raldenia.edge.bacnet.event.BacnetEvent;

/**
 * Listener that a protocol agent invokes to push protocol events into the runtime.
 *
 * <p>Implementations may be called from whatever thread the protocol stack uses.
 */
@FunctionalInterface
public interface AgentListener {

    /**
     * Called when a BACnet event arrives, such as a COV notification, a
     * network-layer event or a certificate event.
     */
    void onBacnetEvent(BacnetEvent event);

}
