package io.raldenia.edge.common.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide named counters. {@link #counter(String)} counts one event under the name.
 */
public final class EdgeMetrics {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private EdgeMetrics() {
    }

    /** Adds one to the named counter and returns its new value. */
    public static long counter(final String name) {
        return COUNTERS.computeIfAbsent(name, _ -> new AtomicLong()).incrementAndGet();
    }
}
