package io.raldenia.edge.bacnet.cache;

import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovered-identity cache for remote BACnet devices. Stores only
 * whatever clients stash via {@link #register}; it never performs
 * discovery itself.
 *
 * <p>Each device is indexed by both its {@code ObjectIdentifier} and its
 * network {@code Address}. {@link #register} is an upsert: it overwrites
 * the record at the given identifier and drops the previous record's
 * address mapping if the address changed.
 *
 * <p>Entries are expired by {@link #expireBefore(Instant)} against
 * {@link RemoteDevice#lastSeen()}. Callers may drive expiry themselves, or
 * {@link #start()} launches a daemon sweep that runs
 * {@link #expireBefore(Instant)} periodically. {@link #close()} tears the
 * sweep down; it does not clear the device map.
 */
public final class RemoteEntityCache {

    private static final Logger log = LoggerFactory.getLogger(RemoteEntityCache.class);

    /** Default time a device survives without a fresh {@code register}. */
    private static final Duration DEFAULT_ENTRY_LIFETIME = Duration.ofMinutes(15);
    /** How often the sweep evicts entries older than the entry lifetime. */
    private static final long SWEEP_INTERVAL_SECONDS = 60;

    private final Clock clock;
    private final Duration entryLifetime;
    private final Map<ObjectIdentifier, RemoteDevice> devices = new ConcurrentHashMap<>();
    private final Map<Address, ObjectIdentifier> byAddress = new ConcurrentHashMap<>();
    private final ScheduledExecutorService reaper;
    /**
     * Volatile because start checks it outside the lock and close reads it without locking.
     */
    private volatile ScheduledFuture<?> reaperTask;
    /**
     * Both fields are copied to locals before use so the null check and the call see the same
     * reference.
     */
    private volatile Persistence persistence;
    private volatile String persistenceKey;

    public RemoteEntityCache() {
        this(Clock.systemUTC(), DEFAULT_ENTRY_LIFETIME);
    }

    public RemoteEntityCache(final Clock clock) {
        this(clock, DEFAULT_ENTRY_LIFETIME);
    }

    public RemoteEntityCache(final Clock clock, final Duration entryLifetime) {
        this.clock = clock;
        this.entryLifetime = entryLifetime;
        // A daemon thread, so an unclosed cache does not keep the JVM alive. The executor exists
        // even if start is never called.
        this.reaper = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = Executors.defaultThreadFactory().newThread(runnable);
            t.setName("remote-entity-cache-reaper");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Starts the daemon eviction sweep. A second call is a no-op, so the
     * cache cannot accumulate sweeps.
     */
    public void start() {
        // Double-checked so repeated calls skip the lock once the sweep is scheduled.
        if (reaperTask == null) {
            synchronized (this) {
                if (reaperTask == null) {
                    // Fixed delay: each sweep starts 60 s after the previous one ends, so a slow
                    // sweep never overlaps the next. The first sweep runs after 60 s.
                    reaperTask = reaper.scheduleWithFixedDelay(
                            this::sweep,
                            SWEEP_INTERVAL_SECONDS,
                            SWEEP_INTERVAL_SECONDS,
                            TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Cancels the eviction sweep and stops the scheduler. Idempotent. Does
     * not clear the device map.
     */
    public void close() {
        ScheduledFuture<?> task = reaperTask;
        if (task != null) {
            task.cancel(false);
        }
        // The executor cannot be restarted. start after close, when no sweep was ever scheduled,
        // throws RejectedExecutionException.
        reaper.shutdownNow();
    }

    /**
     * One eviction pass: drops every entry whose {@code lastSeen} is older
     * than {@code now - entryLifetime}.
     */
    private void sweep() {
        // With a 15-minute lifetime and the clock at 12:00:00, the cutoff is 11:45:00. An entry
        // seen at 11:44:59 goes; one seen at 11:45:00 stays.
        Instant cutoff = clock.instant().minus(entryLifetime);
        int removed = this.expireBefore(cutoff);
        if (removed > 0) {
            log.debug("Expired {} remote device cache entries older than {}", removed, cutoff);
        }
    }

    public Optional<RemoteDevice> lookup(final ObjectIdentifier deviceIdentifier) {
        return Optional.ofNullable(this.devices.get(deviceIdentifier));
    }

    public Optional<RemoteDevice> lookupByAddress(final Address address) {
        ObjectIdentifier deviceIdentifier = this.byAddress.get(address);
        return deviceIdentifier == null
                ? Optional.empty()
                : Optional.ofNullable(this.devices.get(deviceIdentifier));
    }

    public Collection<RemoteDevice> allDevices() {
        // A live view that reflects later changes, not a snapshot.
        return Collections.unmodifiableCollection(this.devices.values());
    }

    /**
     * Builds, indexes, and returns a {@code RemoteDevice}, stamped with this
     * cache's injected {@link Clock} for {@code lastSeen}.
     */
    public RemoteDevice register(
            final ObjectIdentifier deviceIdentifier,
            final Address address,
            final int maxApduLengthAccepted,
            final int segmentationSupported,
            final int vendorIdentifier) {
        RemoteDevice device = new RemoteDevice(
                deviceIdentifier,
                address,
                maxApduLengthAccepted,
                segmentationSupported,
                vendorIdentifier,
                this.clock.instant());
        return this.register(device);
    }

    /**
     * Indexes an already-built {@code RemoteDevice}. Unlike the convenience
     * overload above, {@code device.lastSeen()} is taken as-is. Registration
     * is an unconditional upsert — a second registration for the same
     * {@code deviceIdentifier} overwrites the first, so a device whose
     * address changed keeps only the most recently-registered address.
     */
    public RemoteDevice register(final RemoteDevice device) {
        RemoteDevice previous = this.devices.put(device.deviceIdentifier(), device);
        // If another device held this address, its mapping is overwritten; that device stays in
        // the map but can no longer be found by address.
        this.byAddress.put(device.address(), device.deviceIdentifier());
        // If this identifier was previously registered at a different address,
        // drop that now-stale address mapping.
        if (previous != null && !previous.address().equals(device.address())) {
            // The two-argument remove drops the old mapping only while it still points at this
            // identifier, leaving it alone if another device now owns that address.
            this.byAddress.remove(previous.address(), previous.deviceIdentifier());
        }
        // Every register rewrites the whole stored set.
        this.saveDevices();
        return device;
    }

    /** Forgets one device from both indexes. Returns {@code true} when it was present. */
    public boolean remove(final ObjectIdentifier deviceIdentifier) {
        RemoteDevice removed = this.devices.remove(deviceIdentifier);
        if (removed == null) {
            return false;
        }
        // Conditional for the same reason as in register.
        this.byAddress.remove(removed.address(), deviceIdentifier);
        this.saveDevices();
        return true;
    }

    /**
     * Enables device-identity persistence. The cache is rebuilt from the
     * stored record (both indexes), and every {@link #register} / {@link #remove}
     * after this call rewrites the full device set.
     */
    public void setPersistence(final Persistence persistence, final String key) {
        this.persistence = persistence;
        this.persistenceKey = key;
        // Stored records are merged into the current maps, overwriting entries with the same
        // identifier. Stored lastSeen values are kept, so stale entries go on the next sweep.
        this.loadDevices();
    }

    private void loadDevices() {
        Persistence p = this.persistence;
        String k = this.persistenceKey;
        if (p == null || k == null) {
            return;
        }
        p.load(k).ifPresent(hex -> {
            DecodeBuffer buffer = DecodeBuffer.wrap(Persistence.fromHex(hex));
            // Records are concatenated with no count, so reading stops when the buffer is empty.
            // Records decoded before a malformed one stay in the maps.
            while (buffer.hasRemaining()) {
                RemoteDevice device = decodeDevice(buffer);
                this.devices.put(device.deviceIdentifier(), device);
                this.byAddress.put(device.address(), device.deviceIdentifier());
            }
        });
    }

    private synchronized void saveDevices() {
        Persistence p = this.persistence;
        String k = this.persistenceKey;
        if (p == null || k == null) {
            return;
        }
        EncodeBuffer buffer = new EncodeBuffer();
        for (RemoteDevice device : this.devices.values()) {
            encodeDevice(buffer, device);
        }
        p.save(k, Persistence.toHex(buffer.toByteArray()));
    }

    private static void encodeDevice(final EncodeBuffer buffer, final RemoteDevice device) {
        // Each record is framed by opening and closing tag 0. The field order must match
        // decodeDevice.
        buffer.writeOpeningTag(0);
        device.deviceIdentifier().encode(buffer);
        device.address().encode(buffer);
        new UnsignedInteger(device.maxApduLengthAccepted()).encode(buffer);
        new UnsignedInteger(device.segmentationSupported()).encode(buffer);
        new UnsignedInteger(device.vendorIdentifier()).encode(buffer);
        // Stored in milliseconds, so sub-millisecond precision of lastSeen is lost on reload.
        new UnsignedInteger(device.lastSeen().toEpochMilli()).encode(buffer);
        buffer.writeClosingTag(0);
    }

    private static RemoteDevice decodeDevice(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, 0);
        ObjectIdentifier deviceIdentifier = ObjectIdentifier.decode(buffer);
        Address address = Address.decode(buffer);
        // These were written from ints, so the narrowing casts round-trip.
        int maxApdu = (int) UnsignedInteger.decode(buffer).value();
        int segmentation = (int) UnsignedInteger.decode(buffer).value();
        int vendor = (int) UnsignedInteger.decode(buffer).value();
        Instant lastSeen = Instant.ofEpochMilli(UnsignedInteger.decode(buffer).value());
        ConstructedTags.requireClosingTag(buffer, 0);
        return new RemoteDevice(deviceIdentifier, address, maxApdu, segmentation, vendor, lastSeen);
    }

    /**
     * Evicts every record whose {@code lastSeen} is before {@code cutoff}.
     * Returns how many records were removed. Records with
     * {@code lastSeen} equal to {@code cutoff} survive &mdash; expiry is a
     * strict "older than", not "at or before", so an entry seen exactly at
     * the cutoff instant is kept.
     */
    public int expireBefore(final Instant cutoff) {
        int removedCount = 0;
        // ConcurrentHashMap iteration tolerates removal during the loop. Each removal rewrites
        // persistence, so n expiries mean n saves.
        for (RemoteDevice device : this.devices.values()) {
            if (device.lastSeen().isBefore(cutoff)) {
                // The two-argument remove returns false if another thread removed or replaced it
                // first, so only this call's removals are counted.
                if (this.devices.remove(device.deviceIdentifier(), device)) {
                    this.byAddress.remove(device.address(), device.deviceIdentifier());
                    this.saveDevices();
                    removedCount++;
                }
            }
        }
        return removedCount;
    }

    public int size() {
        return this.devices.size();
    }
}
