package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Maintains the BACnet network-number → next-hop mapping that drives routing
 * decisions on a router node.
 *
 * <p>Each entry maps a destination network number to the local-side Network
 * the destination is reachable through, with an optional next-hop {@link
 * Address} (absent when the destination network is directly attached).
 *
 * <p>The table is in-memory by default. Persistence is added via
 * {@link #setPersistence(Persistence, String)} — when wired, every mutation
 * synchronously persists to the {@link Persistence} layer; {@link #load()}
 * reconstitutes the table from it.
 */
public final class RoutingTable {

    /**
     * Concurrent map, so lookups may run while routes change; save() iterates a weakly consistent
     * view.
     */
    private final Map<Integer, Route> routes = new ConcurrentHashMap<>();

    private volatile Persistence persistence;
    private volatile String persistenceKey;

    public Optional<Route> lookup(int destinationNetwork) {
        return Optional.ofNullable(routes.get(destinationNetwork));
    }

    /** Install a route. Overwrites any prior entry for the same network number. */
    public void addRoute(int destinationNetwork, Address localAddress, Address nextHop) {
        // Optional.of throws NullPointerException on a null nextHop; use addDirectRoute for
        // directly attached networks.
        routes.put(destinationNetwork, new Route(localAddress, Optional.of(nextHop)));
        save();
    }

    /**
     * Install a directly-attached network — destinations in this network are
     * reachable through {@code localAddress} but no further hop is required.
     */
    public void addDirectRoute(Address localAddress) {
        // Keyed by the local address's own network number, replacing any route already held for
        // it.
        routes.put(localAddress.networkNumber(), new Route(localAddress, Optional.empty()));
        save();
    }

    public boolean removeRoute(int destinationNetwork) {
        boolean removed = routes.remove(destinationNetwork) != null;
        // Storage is written only when an entry was actually removed.
        if (removed) save();
        return removed;
    }

    /** Network numbers reachable through the given Network (snapshot). */
    public Set<Integer> reachableNetworks(Address localAddress) {
        return routes.entrySet().stream()
                .filter(e -> e.getValue().localAddress().equals(localAddress))
                .map(Map.Entry::getKey)
                .collect(Collectors.toUnmodifiableSet());
    }

    /** All known destination network numbers (unmodifiable view). */
    public Set<Integer> allNetworks() {
        // Live view: later adds and removes show through it. Copy it if a stable set is needed.
        return Collections.unmodifiableSet(routes.keySet());
    }

    /**
     * Wire the table to a {@link Persistence} backend with the given key.
     * After this call mutations write through; an explicit {@link #load()} is
     * required to seed the in-memory map from storage.
     */
    public void setPersistence(Persistence persistence, String key) {
        this.persistence = persistence;
        this.persistenceKey = key;
    }

    /** Reconstitute the in-memory table from persistence. No-op when not wired. */
    public void load() {
        Persistence p = persistence;
        String key = persistenceKey;
        if (p == null || key == null) return;
        // An absent key leaves the table unchanged.
        p.load(key).ifPresent(this::loadFromHex);
    }

    private void loadFromHex(String hex) {
        DecodeBuffer buffer = DecodeBuffer.wrap(Persistence.fromHex(hex));
        // Each record is: network number, local address, next-hop flag 0 or 1, then the next hop
        // only when the flag is 1. Records repeat to the end of the buffer.
        while (buffer.hasRemaining()) {
            int destinationNetwork = (int) UnsignedInteger.decode(buffer).value();
            Address localAddress = Address.decode(buffer);
            boolean hasNextHop = UnsignedInteger.decode(buffer).value() != 0;
            Optional<Address> nextHop = hasNextHop
                    ? Optional.of(Address.decode(buffer))
                    : Optional.empty();
            // Merges into the current map: routes missing from storage stay, and stored ones
            // overwrite same-numbered entries.
            routes.put(destinationNetwork, new Route(localAddress, nextHop));
        }
    }

    private synchronized void save() {
        Persistence p = persistence;
        String key = persistenceKey;
        // Not wired: mutations stay in memory only.
        if (p == null || key == null) return;
        EncodeBuffer buffer = new EncodeBuffer();
        // The whole table is rewritten on every mutation, so each save costs time in proportion to
        // the table size.
        for (Map.Entry<Integer, Route> entry : routes.entrySet()) {
            Route route = entry.getValue();
            new UnsignedInteger(entry.getKey()).encode(buffer);
            route.localAddress.encode(buffer);
            if (route.nextHop.isPresent()) {
                // The flag values must match what loadFromHex reads.
                new UnsignedInteger(1).encode(buffer);
                route.nextHop.get().encode(buffer);
            } else {
                new UnsignedInteger(0).encode(buffer);
            }
        }
        p.save(key, Persistence.toHex(buffer.toByteArray()));
    }

    /** A single routing-table entry. */
    public record Route(Address localAddress, Optional<Address> nextHop) {}

}
