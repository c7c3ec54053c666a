package io.raldenia.edge.bacnet.spi;

import io.raldenia.edge.bacnet.event.BacnetEvent;

/**
 * Push hook into whatever transport ships events to the cloud.
 */
@FunctionalInterface
public interface CloudPublisher {

    /**
     * Publish a BACnet event.
     *
     * @param event the event to publish
     */
    void publish(BacnetEvent event);

}
