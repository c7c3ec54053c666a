/*
 * Immutable value tying a BACnet object identifier to the remote device that holds it, with an
 * optional object name.
 */
package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.Optional;

/** Remote BACnet object identity: owning device, object identifier and optional name. */
public record RemoteObject(
        RemoteDevice device,
        ObjectIdentifier objectIdentifier,
        Optional<String> objectName
) {
    /**
     * Each component is required and a null throws IllegalArgumentException; an absent name must
     * be given as Optional.empty(), as the two-argument constructor does.
     */
    public RemoteObject {
        if (device == null) throw new IllegalArgumentException("RemoteObject device cannot be null");
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("RemoteObject objectIdentifier cannot be null");
        }
        if (objectName == null) {
            throw new IllegalArgumentException("RemoteObject objectName cannot be null (use Optional.empty())");
        }
    }

    public RemoteObject(final RemoteDevice device, final ObjectIdentifier objectIdentifier) {
        this(device, objectIdentifier, Optional.empty());
    }

}
