/*
 * Decides whether a new connection may proceed by counting attempts in one-second fixed windows,
 * first across all sources and then per source address. tryAcquire reads the clock once and checks
 * the global window before the per-IP one, so an attempt that passes the global check but fails
 * per-IP has still used a global slot. Both counters are updated without locks: the global one
 * through a compare-and-set loop on an immutable Window, and the per-IP ones through
 * ConcurrentHashMap.compute.
 */
package io.raldenia.edge.bacnet.transport.sc.websocket;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * Per-IP and global fixed-window rate limiter for new WebSocket connections.
 */
final class ConnectRateLimiter {
    /**
     * A window starts at the first attempt after the previous window expires, not on second
     * boundaries; a first attempt at 1500 opens the window 1500..2499.
     */
    private static final long WINDOW_MILLIS = 1000L;
    private static final int DEFAULT_MAX_TRACKED_IPS = 10_000;

    enum Verdict {ACCEPTED, GLOBAL_LIMITED, PER_IP_LIMITED}

    private record Window(long windowStartMillis, int count) {}

    private final int perIpLimit;
    private final int globalLimit;
    private final int maxTrackedIps;
    private final LongSupplier millis;

    private final ConcurrentMap<String, Window> perIpWindows = new ConcurrentHashMap<>();
    /**
     * Starts at time 0, so the first call with a wall clock opens a fresh window.
     */
    private final AtomicReference<Window> globalWindow = new AtomicReference<>(new Window(0, 0));

    ConnectRateLimiter(final ScWebSocketLimits limits) {
        this(limits.connectRatePerSecondPerIp(), limits.connectRatePerSecondGlobal(),
                DEFAULT_MAX_TRACKED_IPS, System::currentTimeMillis);
    }

    ConnectRateLimiter(final int perIpPerSecond,
                       final int globalPerSecond,
                       final int maxTrackedIps,
                       final LongSupplier millis) {
        // Negative limits clamp to 0, and a limit of 0 disables that check entirely.
        this.perIpLimit = Math.max(0, perIpPerSecond);
        this.globalLimit = Math.max(0, globalPerSecond);
        this.maxTrackedIps = Math.max(1, maxTrackedIps);
        this.millis = millis;
    }

    Verdict tryAcquire(final String remoteIp) {
        final long now = millis.getAsLong();

        // An attempt rejected globally is never counted against its IP.
        if (globalLimit > 0 && !acquireGlobal(now)) {
            return Verdict.GLOBAL_LIMITED;
        }

        if (perIpLimit > 0) {
            // A null or empty address shares a single bucket with all other unknown sources.
            final String key = remoteIp == null || remoteIp.isEmpty() ? "<unknown>" : remoteIp;
            if (!acquirePerIp(key, now)) {
                return Verdict.PER_IP_LIMITED;
            }
        }

        return Verdict.ACCEPTED;
    }

    private boolean acquireGlobal(final long now) {
        for (; ; ) {
            final Window current = globalWindow.get();
            // With globalLimit 2 and a window starting at 1000, attempts at 1100 and 1200 pass,
            // one at 1300 fails, and one at 2000 opens a new window with a count of 1.
            if (now - current.windowStartMillis() >= WINDOW_MILLIS) {
                // A failed compare-and-set means another thread changed the window, so the loop
                // reads it again.
                if (globalWindow.compareAndSet(current, new Window(now, 1))) {
                    return true;
                }
                continue;
            }

            // Rejected attempts do not increase the count.
            if (current.count() >= globalLimit) {
                return false;
            }

            if (globalWindow.compareAndSet(current,
                    new Window(current.windowStartMillis(), current.count() + 1))) {
                return true;
            }
        }
    }

    private boolean acquirePerIp(final String remoteIp, final long now) {
        // Bound the tracked-IP map size so that many source IPs cannot exhaust memory.
        if (perIpWindows.size() >= maxTrackedIps && !perIpWindows.containsKey(remoteIp)) {
            purgeExpired(now);
            if (perIpWindows.size() >= maxTrackedIps) {
                // Still at capacity after purge: admit the new source IP without tracking it.
                return true;
            }
        }

        // A one-element array lets the compute lambda report its decision back out.
        final boolean[] allowed = {true};

        // compute runs atomically per key, so concurrent attempts from one address cannot both
        // take the last slot.
        perIpWindows.compute(remoteIp, (ip, existing) -> {
            if (existing == null || now - existing.windowStartMillis() >= WINDOW_MILLIS) {
                return new Window(now, 1);
            }

            if (existing.count() >= perIpLimit) {
                allowed[0] = false;
                return existing;
            }

            return new Window(existing.windowStartMillis(), existing.count() + 1);
        });

        return allowed[0];
    }

    private void purgeExpired(final long now) {
        // Removes only entries whose window has fully elapsed at the current time.
        perIpWindows.entrySet().removeIf(entry ->
                now - entry.getValue().windowStartMillis() >= WINDOW_MILLIS);
    }
}
