package io.raldenia.edge.bacnet.event;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process, type-routed publish/subscribe bus for {@link BacnetEvent}
 * subclasses. Subscribers register a {@link Consumer} for a specific event
 * class (or any of its subclasses) and receive a {@link Subscription} that
 * can be used to unregister.
 *
 * <p>The bus dispatches each published event to every matching subscriber on
 * the configured executor (default: a virtual-thread-per-task executor), so a
 * slow consumer does not block the publisher. A coarse in-flight cap is
 * enforced — when the cap is reached, {@link #publish(BacnetEvent)} logs a
 * warning and drops the event.
 */
public final class EventBus implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(EventBus.class);
    /**
     * The cap counts published events whose handlers are still pending, not individual handler
     * tasks.
     */
    private static final int DEFAULT_MAX_IN_FLIGHT = 1024;

    private final Executor executor;
    private final boolean ownsExecutor;
    private final int maxInFlight;
    /**
     * Incremented once per event that has at least one handler. Decremented when that event's last
     * handler task finishes or is rejected.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Keyed by the exact subscribed class. The CopyOnWriteArrayList values let publish iterate
     * while other threads subscribe or unsubscribe.
     */
    private final Map<Class<?>, List<Handler<?>>> handlers = new ConcurrentHashMap<>();

    /**
     * Constructs a bus backed by a virtual-thread-per-task executor with a
     * default in-flight cap of {@value #DEFAULT_MAX_IN_FLIGHT}. The bus owns
     * its executor and will shut it down on {@link #close()}.
     */
    public EventBus() {
        this(Executors.newVirtualThreadPerTaskExecutor(), DEFAULT_MAX_IN_FLIGHT, true);
    }

    /**
     * Constructs a bus backed by a caller-supplied executor. The bus does not
     * own {@code executor} and will not close it.
     *
     * @param executor the dispatch executor.
     */
    public EventBus(final Executor executor) {
        this(executor, DEFAULT_MAX_IN_FLIGHT, false);
    }

    /**
     * Constructs a bus backed by a caller-supplied executor with a caller-supplied
     * in-flight cap.
     *
     * @param executor the dispatch executor.
     * @param maxInFlight maximum concurrent in-flight events before publish() drops new ones.
     */
    public EventBus(final Executor executor, final int maxInFlight) {
        this(executor, maxInFlight, false);
    }

    private EventBus(final Executor executor, final int maxInFlight, final boolean ownsExecutor) {
        this.executor = executor;
        // A cap below 1 is raised to 1, so zero or a negative value still lets one event through
        // at a time.
        this.maxInFlight = Math.max(1, maxInFlight);
        this.ownsExecutor = ownsExecutor;
    }

    /**
     * Registers {@code handler} for events of type {@code type} (or its
     * subclasses). The returned {@link Subscription} can be used to
     * unregister the handler.
     *
     * @param type the event type to subscribe to.
     * @param handler the consumer to invoke for each matching event.
     * @param <T> the event type.
     * @return a {@link Subscription} handle for unsubscribing.
     */
    public <T extends BacnetEvent> Subscription subscribe(final Class<T> type, final Consumer<T> handler) {
        Objects.requireNonNull(type, "event type");
        Objects.requireNonNull(handler, "handler");
        final Handler<T> wrapper = new Handler<>(type, handler);
        // Each call adds a new wrapper, so subscribing the same consumer twice makes it run twice
        // per event.
        handlers.compute(type, (k, list) -> {
            final List<Handler<?>> target = list != null ? list : new CopyOnWriteArrayList<>();
            target.add(wrapper);
            return target;
        });
        // Removes only this wrapper, and returning null drops an emptied list from the map. A
        // second call finds nothing and does nothing.
        return () -> handlers.computeIfPresent(type, (k, list) -> {
            list.remove(wrapper);
            return list.isEmpty() ? null : list;
        });
    }

    /**
     * Publishes {@code event} to every matching subscriber. Dispatches run on
     * the configured executor and handlers must be thread-safe. When the
     * in-flight cap is reached, the event is dropped.
     *
     * @param event the event to publish.
     */
    public void publish(final BacnetEvent event) {
        Objects.requireNonNull(event, "event");
        // Snapshot matching handlers without dispatching.
        final List<Handler<?>> matching = new ArrayList<>();
        // Matching uses isAssignableFrom, so a BacnetEvent subscriber gets every event, and an
        // event reaches the handlers of every key it is assignable to. Handler tasks run on the
        // executor, so no order among them is implied.
        for (final var entry : handlers.entrySet()) {
            if (!entry.getKey().isAssignableFrom(event.getClass())) {
                continue;
            }
            matching.addAll(entry.getValue());
        }
        // Events with no subscriber return before the counter is touched, so they never count
        // toward the cap or get dropped by it.
        if (matching.isEmpty()) {
            return;
        }
        // Incrementing before the check keeps the test atomic, and the losing thread undoes its
        // own increment. With a cap of 1024, the event that brings the count to 1025 is dropped.
        if (inFlight.incrementAndGet() > maxInFlight) {
            inFlight.decrementAndGet();
            log.warn(
                    "Event bus in-flight limit {} reached; dropping {}",
                    maxInFlight,
                    event.getClass().getSimpleName());
            // Drop rather than throw.
            return;
        }
        // The event's slot is freed only when this reaches 0. With three handlers there are three
        // decrements, and only the last one releases the slot.
        final AtomicInteger remaining = new AtomicInteger(matching.size());
        for (final Handler<?> handler : matching) {
            try {
                executor.execute(() -> {
                    try {
                        dispatch(handler, event);
                    } finally {
                        if (remaining.decrementAndGet() == 0) {
                            inFlight.decrementAndGet();
                        }
                    }
                });
            } catch (final RejectedExecutionException e) {
                log.warn(
                        "Event bus executor rejected dispatch for {}: {}",
                        event.getClass().getSimpleName(),
                        e.getMessage());
                // A rejected task never runs its finally block, so it is counted down here.
                // Without this the slot would never be released.
                if (remaining.decrementAndGet() == 0) {
                    inFlight.decrementAndGet();
                }
            }
        }
    }

    private <T extends BacnetEvent> void dispatch(final Handler<?> handler, final BacnetEvent event) {
        try {
            handler.accept(event);
        } catch (final RuntimeException e) {
            // One-bad-apple protection — log and continue so a buggy subscriber
            // does not stop others from receiving the event.
            log.warn("Event handler for {} threw, continuing with next handler", event.getClass().getSimpleName(), e);
        }
    }

    /**
     * Closes the bus. When the bus owns its executor (i.e., it was created
     * without a caller-supplied executor), the executor is also closed.
     * All registered handlers are removed.
     */
    @Override
    public void close() {
        handlers.clear();
        // A caller-supplied executor is never closed. ExecutorService.close waits for already
        // submitted tasks to finish.
        if (ownsExecutor && executor instanceof AutoCloseable autoCloseable) {
            try {
                autoCloseable.close();
            } catch (final Exception e) {
                log.warn("Failed to close EventBus executor", e);
            }
        }
    }

    /**
     * Subscription handle returned by {@link #subscribe}. Calling
     * {@link #unsubscribe()} removes the registered handler from the bus.
     */
    @FunctionalInterface
    public interface Subscription {

        /**
         * Removes the subscription. Repeated calls are no-ops.
         */
        void unsubscribe();
    }

    private static final class Handler<T extends BacnetEvent> {

        private final Class<T> type;
        private final Consumer<T> consumer;

        private Handler(final Class<T> type, final Consumer<T> consumer) {
            this.type = type;
            this.consumer = consumer;
        }

        void accept(final BacnetEvent event) {
            // type.cast throws ClassCastException for a non-T event. publish only routes events
            // assignable to the subscribed type, and dispatch catches any RuntimeException.
            consumer.accept(type.cast(event));
        }
    }
}
