package io.raldenia.edge.bacnet.transport;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of BACnet service handlers, keyed by service choice.
 *
 * <p>Confirmed and unconfirmed services live in separate maps because their
 * service choice codes overlap numerically.
 */
public final class ServiceHandlerRegistry {

    /**
     * Separate maps, so one code may map to both a confirmed and an unconfirmed handler.
     */
    private final Map<Integer, ConfirmedServiceHandler> confirmed = new ConcurrentHashMap<>();
    private final Map<Integer, UnconfirmedServiceHandler> unconfirmed = new ConcurrentHashMap<>();

    public void registerConfirmed(int serviceChoice, ConfirmedServiceHandler handler) {
        // Replaces any handler already registered for this choice; ConcurrentHashMap rejects a
        // null handler with NullPointerException.
        confirmed.put(serviceChoice, handler);
    }

    public void registerUnconfirmed(int serviceChoice, UnconfirmedServiceHandler handler) {
        unconfirmed.put(serviceChoice, handler);
    }

    public Optional<ConfirmedServiceHandler> confirmed(int serviceChoice) {
        return Optional.ofNullable(confirmed.get(serviceChoice));
    }

    public Optional<UnconfirmedServiceHandler> unconfirmed(int serviceChoice) {
        return Optional.ofNullable(unconfirmed.get(serviceChoice));
    }

    /** Snapshot of the currently registered confirmed-service handlers, keyed by service choice. */
    public Map<Integer, ConfirmedServiceHandler> confirmedHandlers() {
        // Map.copyOf returns an immutable copy; later registrations do not appear in it.
        return Map.copyOf(confirmed);
    }

    /** Snapshot of the currently registered unconfirmed-service handlers, keyed by service choice. */
    public Map<Integer, UnconfirmedServiceHandler> unconfirmedHandlers() {
        return Map.copyOf(unconfirmed);
    }

}
