package io.raldenia.edge.bacnet.cache;

import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.time.Instant;

/**
 * Discovered identity of a remote BACnet device, as stored by
 * {@link RemoteEntityCache}.
 *
 * <p>{@code deviceIdentifier}, {@code address} and {@code lastSeen} are
 * required; the capability fields are plain integers holding the raw codes.
 * {@code lastSeen} drives cache expiry.
 *
 * @param deviceIdentifier Object_Identifier of the device object
 * @param address network-layer Address used to reach it
 * @param maxApduLengthAccepted raw Max-APDU-Length-Accepted code
 * @param segmentationSupported Segmentation enumeration value
 * @param vendorIdentifier Vendor_Identifier
 * @param lastSeen when this entry was last seen
 */
public record RemoteDevice(
        ObjectIdentifier deviceIdentifier,
        Address address,
        int maxApduLengthAccepted,
        int segmentationSupported,
        int vendorIdentifier,
        Instant lastSeen) {

    public RemoteDevice {
        // Only these three are checked. Expiry calls isBefore on lastSeen and persistence converts
        // it to epoch millis, so a null would fail later instead of here.
        if (deviceIdentifier == null || address == null || lastSeen == null) {
            throw new IllegalArgumentException(
                    "RemoteDevice deviceIdentifier, address, and lastSeen cannot be null");
        }
    }
}
