package io.raldenia.edge.bacnet.event;

import io.raldenia.edge.bacnet.cache.RemoteDevice;

/**
 * Event fired when a remote device's I-Am is received.
 *
 * @param remoteDevice the discovered {@link RemoteDevice}.
 */
public record IAmReceivedEvent(RemoteDevice remoteDevice) implements BacnetEvent {

    /** Compact constructor that enforces non-null for the discovered device. */
    public IAmReceivedEvent {
        // A null device is rejected with IllegalArgumentException, not the NullPointerException
        // used by CertificateEvent.
        if (remoteDevice == null) {
            throw new IllegalArgumentException("remoteDevice cannot be null");
        }
    }
}
