package io.raldenia.edge.bacnet.transport.ip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link InetSocketAddress} interner — keyed by (address, port) so the same target hits the
 * same instance and skips repeated address-construction work.
 */
public final class InetAddrCache {

    /**
     * Keyed by address, then port. Entries are never evicted, so the map grows with each distinct
     * pair.
     */
    private static final Map<InetAddress, Map<Integer, InetSocketAddress>> SOCKET_CACHE = new ConcurrentHashMap<>();

    private InetAddrCache() {}

    /** Resolve {@code host} and return the cached target for {@code port}. Throws on unknown host. */
    public static InetSocketAddress get(String host, int port) {
        try {
            // Name lookup still runs on every call; only the socket-address object is reused.
            return get(InetAddress.getByName(host), port);
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Cannot resolve host " + host, e);
        }
    }

    public static InetSocketAddress get(InetAddress addr, int port) {
        // computeIfAbsent on the concurrent maps yields a single instance per pair, even when
        // calls race.
        return SOCKET_CACHE.computeIfAbsent(addr, a -> new ConcurrentHashMap<>())
                .computeIfAbsent(port, p -> new InetSocketAddress(addr, p));
    }
}
