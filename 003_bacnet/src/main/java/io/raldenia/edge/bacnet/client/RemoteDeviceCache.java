/*
 * Keeps discovered BACnet devices in a RemoteEntityCache so they can be found by device identifier
 * or by network address. The inner cache is created with the given clock and started in the
 * constructor, so an instance is live as soon as it exists. close passes through to the inner
 * cache when the wrapper is no longer needed. Every other public method rejects null arguments
 * with NullPointerException, then delegates.
 */
package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.cache.RemoteEntityCache;
import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

/** Remote-device discovery cache backed by the remote-entity cache. */
public final class RemoteDeviceCache {
    private final RemoteEntityCache cache;

    public RemoteDeviceCache() {
        // Uses the system UTC clock when none is supplied.
        this(Clock.systemUTC());
    }

    public RemoteDeviceCache(final Clock clock) {
        this.cache = new RemoteEntityCache(clock);
        // start runs here, so callers need no separate start call before lookups or registrations.
        this.cache.start();
    }

    public void close() {
        cache.close();
    }

    public Optional<RemoteDevice> lookup(final ObjectIdentifier deviceIdentifier) {
        return cache.lookup(Objects.requireNonNull(deviceIdentifier, "deviceIdentifier"));
    }

    public Optional<RemoteDevice> lookup(final Address address) {
        return cache.lookupByAddress(Objects.requireNonNull(address, "address"));
    }

    /**
     * Same lookup by identifier, but an absent device becomes a NoSuchElementException naming the
     * identifier instead of an empty Optional.
     */
    public RemoteDevice lookupOrThrow(final ObjectIdentifier deviceIdentifier) {
        return lookup(deviceIdentifier)
                .orElseThrow(() -> new NoSuchElementException("No cached remote device for " + deviceIdentifier));
    }

    public Collection<RemoteDevice> all() {
        return cache.allDevices();
    }

    public RemoteDevice register(final IAmRequest request, final Address address) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(address, "address");
        // Copies the device identifier, max APDU length, numeric code of the segmentation enum and
        // vendor id from an I-Am message, together with the address it arrived from, into the
        // inner cache.
        return cache.register(
                request.deviceIdentifier(),
                address,
                request.maxApduLengthAccepted(),
                request.segmentationSupported().number(),
                request.vendorId()
        );
    }

    public RemoteDevice register(final RemoteDevice device) {
        return cache.register(Objects.requireNonNull(device, "device"));
    }

    public boolean remove(final ObjectIdentifier deviceIdentifier) {
        return cache.remove(Objects.requireNonNull(deviceIdentifier, "deviceIdentifier"));
    }

    public int expireBefore(final Instant cutoff) {
        // Passes the cutoff to the inner cache and returns the int it reports.
        return cache.expireBefore(Objects.requireNonNull(cutoff, "cutoff"));
    }
}
