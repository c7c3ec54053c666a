package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.exception.BacnetException;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.service.CovNotification;
import io.raldenia.edge.bacnet.service.confirmed.SubscribeCOVPropertyRequest;
import io.raldenia.edge.bacnet.service.confirmed.SubscribeCOVRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages client-side COV subscriptions: {@code SubscribeCOV} /
 * {@code SubscribeCOVProperty} establishment, notification dispatch to
 * {@link CovListener}s, automatic renewal, poll fallback, and persistence of
 * subscriptions across restarts.
 *
 * <h2>Subscription keying</h2>
 *
 * A COV subscription is identified by the tuple
 * {@code (peerAddress, monitoredObjectIdentifier, subscriberProcessIdentifier)}.
 *
 * <p>This manager allocates subscriber process identifiers from an
 * incrementing counter starting at 1; after {@link #restore} the counter
 * continues above the highest restored identifier. Keying on the full tuple
 * allows several subscriptions to the same object from the same peer while
 * keeping their notifications distinguishable.
 *
 * <h2>Threading</h2>
 *
 * <ul>
 *   <li>Futures returned by {@link #subscribe}, {@link #subscribeProperty},
 *       {@link #unsubscribe}, and {@link #restore} complete on whichever
 *       thread completes the underlying request future of
 *       {@link io.raldenia.edge.bacnet.transport.LocalDevice}.</li>
 *   <li>Scheduled work (renewal before expiry, poll fallback) runs on a
 *       single internal daemon thread; notification handlers registered with
 *       {@code LocalDevice} run on whatever thread it dispatches inbound
 *       requests on. The subscription table is a {@link ConcurrentHashMap}.</li>
 *   <li>{@link CovListener} and {@link CovPollListener} callbacks are called
 *       on whichever thread triggered them (the scheduler thread for poll
 *       fallback, a dispatch thread for notifications) -- keep them fast and
 *       non-blocking.</li>
 * </ul>
 */
public final class CovSubscriptionManager implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(CovSubscriptionManager.class);

    /**
     * Renews a subscription at this fraction of its requested lifetime (90%)
     * so the renewal request is sent before the peer's record of the
     * subscription expires.
     */
    private static final double RENEWAL_FRACTION = 0.9;

    /** Retry interval after a failed renewal attempt. */
    private static final Duration RENEWAL_RETRY_INTERVAL = Duration.ofSeconds(60);

    /** Default interval for poll fallback, when a subscription request fails. */
    private static final Duration DEFAULT_POLL_INTERVAL = Duration.ofSeconds(60);

    /** How long {@link #close} waits for the scheduler to terminate. */
    private static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(5);

    /** Default subscription-table limit. */
    private static final int DEFAULT_MAX_SUBSCRIPTIONS = 1024;

    private final LocalDevice localDevice;
    private final PropertyManager propertyManager;
    private final Duration pollInterval;
    private final int maxSubscriptions;
    private final ScheduledExecutorService scheduler;

    private final Map<SubscriptionKey, Subscription> subscriptions = new ConcurrentHashMap<>();
    /**
     * Subscriptions with an active poll task, so unsubscribe can reach those that never
     * entered the table.
     */
    private final Map<SubscriptionKey, Subscription> pollingSubscriptions = new ConcurrentHashMap<>();
    /**
     * Starts at 1; restore may raise it.
     */
    private final AtomicInteger nextProcessIdentifier = new AtomicInteger(1);
    private volatile Persistence persistence;
    private volatile String persistenceKey;
    /**
     * Read by save() on response threads, hence volatile.
     */
    private volatile boolean restoring;
    private volatile CovPollListener pollListener;

    public CovSubscriptionManager(final LocalDevice localDevice, final PropertyManager propertyManager) {
        this(localDevice, propertyManager, DEFAULT_POLL_INTERVAL, DEFAULT_MAX_SUBSCRIPTIONS);
    }

    public CovSubscriptionManager(
            final LocalDevice localDevice, final PropertyManager propertyManager, final Duration pollInterval) {
        this(localDevice, propertyManager, pollInterval, DEFAULT_MAX_SUBSCRIPTIONS);
    }

    /**
     * Creates a manager with an explicit subscription-table limit (see
     * {@link #subscribe} / {@link #subscribeProperty} -- both fail fast once
     * the table reaches this size). Values below 1 are treated as 1.
     */
    public CovSubscriptionManager(
            final LocalDevice localDevice, final PropertyManager propertyManager, final Duration pollInterval, final int maxSubscriptions) {
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
        this.propertyManager = Objects.requireNonNull(propertyManager, "propertyManager");
        this.pollInterval = Objects.requireNonNull(pollInterval, "pollInterval");
        // Example: a limit of 0 or below becomes 1.
        this.maxSubscriptions = Math.max(1, maxSubscriptions);
        // A single thread means renewal and poll tasks never run at the same time as each other.
        // Response and dispatch threads still touch the same subscriptions.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(namedThreadFactory("bacnet-cov-"));

        // Registered last, after every field is assigned, because notifications can be dispatched
        // to this instance as soon as a handler is in place.
        localDevice.registerConfirmedServiceHandler(
                ConfirmedServiceChoice.CONFIRMED_COV_NOTIFICATION.number(), this::handleConfirmedNotification);
        localDevice.registerUnconfirmedServiceHandler(
                UnconfirmedServiceChoice.UNCONFIRMED_COV_NOTIFICATION.number(), this::handleUnconfirmedNotification);
    }

    /**
     * Enables persistence: every subscription established, renewed,
     * unsubscribed, or terminated from this point on writes the full current
     * subscription table under {@code key}. Pass a {@code null} store to
     * disable persistence.
     *
     * <p>Notification listeners are not persisted; {@link #restore} attaches
     * a fresh {@link CovListener} to every restored subscription.
     */
    public void setPersistence(final Persistence store, final String key) {
        this.persistence = store;
        this.persistenceKey = key;
    }

    /**
     * Enables the poll fallback used when a subscription request fails:
     * without this listener set, a failed subscription attempts no polling
     * at all.
     */
    public void setPollFallbackListener(final CovPollListener listener) {
        this.pollListener = listener;
    }

    /**
     * Requests a COV subscription to {@code objectIdentifier} as a whole
     * ({@code SubscribeCOV}).
     *
     * <p>Completion callbacks on the returned future run on the thread the
     * confirmed response is dispatched on -- do not block in them.
     *
     * @param destination where to subscribe.
     * @param objectIdentifier the object to watch for changes.
     * @param issueConfirmedNotifications whether the peer should send
     *     confirmed notifications rather than unconfirmed ones.
     * @param lifetime how long the peer should keep this subscription alive
     *     unless renewed (a zero duration is never renewed).
     * @param listener called for every received notification. Not called
     *     again after {@link #unsubscribe} or after the notification with
     *     which the peer terminates the subscription (see
     *     {@link CovNotification#timeRemaining()}).
     * @return a future completing with the live {@link CovSubscriptionHandle}
     *     (to pass back to {@link #unsubscribe}) once the peer simple-acks
     *     the subscription, or failing with a {@link BacnetException} if the
     *     subscription limit is reached.
     */
    public CompletableFuture<CovSubscriptionHandle> subscribe(
            final Address destination,
            final ObjectIdentifier objectIdentifier,
            final boolean issueConfirmedNotifications,
            final Duration lifetime,
            final CovListener listener) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(objectIdentifier, "objectIdentifier");
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(listener, "listener");
        // The table holds only acknowledged subscriptions, so requests still waiting for their ack
        // do not count against the limit.
        if (subscriptions.size() >= maxSubscriptions) {
            log.warn("COV subscription limit {} reached; rejecting subscribe for {} {}", maxSubscriptions, destination, objectIdentifier);
            return CompletableFuture.failedFuture(
                    new BacnetException("COV subscription limit reached: " + maxSubscriptions));
        }

        // The identifier is consumed even if the request later fails. The counter never goes back,
        // so identifiers stay unique within this manager.
        final var processIdentifier = nextProcessIdentifier.getAndIncrement();
        final var subscription = new Subscription(
                destination,
                objectIdentifier,
                Optional.empty(),
                processIdentifier,
                issueConfirmedNotifications,
                lifetime,
                Optional.empty(),
                listener);
        // lifetimeSeconds throws IllegalArgumentException for a negative lifetime or one above
        // Integer.MAX_VALUE seconds. It throws here, from subscribe itself, not through the
        // returned future, and only after the process identifier has been consumed.
        final var request = new SubscribeCOVRequest(
                processIdentifier,
                objectIdentifier,
                Optional.of(issueConfirmedNotifications),
                Optional.of(lifetimeSeconds(lifetime)));
        return sendSubscribe(subscription, Encodings.encode(request));
    }

    /**
     * Requests a COV subscription to a specific property of
     * {@code objectIdentifier} ({@code SubscribeCOVProperty}).
     *
     * @param covIncrement the COV increment sent with the request; empty
     *     omits it.
     */
    public CompletableFuture<CovSubscriptionHandle> subscribeProperty(
            final Address destination,
            final ObjectIdentifier objectIdentifier,
            final PropertyIdentifier propertyIdentifier,
            final Optional<Float> covIncrement,
            final boolean issueConfirmedNotifications,
            final Duration lifetime,
            final CovListener listener) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(objectIdentifier, "objectIdentifier");
        Objects.requireNonNull(propertyIdentifier, "propertyIdentifier");
        Objects.requireNonNull(covIncrement, "covIncrement");
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(listener, "listener");
        if (subscriptions.size() >= maxSubscriptions) {
            log.warn("COV subscription limit {} reached; rejecting subscribeProperty for {} {}", maxSubscriptions, destination, objectIdentifier);
            return CompletableFuture.failedFuture(
                    new BacnetException("COV subscription limit reached: " + maxSubscriptions));
        }

        final var processIdentifier = nextProcessIdentifier.getAndIncrement();
        final var subscription = new Subscription(
                destination,
                objectIdentifier,
                Optional.of(propertyIdentifier),
                processIdentifier,
                issueConfirmedNotifications,
                lifetime,
                covIncrement,
                listener);
        final var request = new SubscribeCOVPropertyRequest(
                processIdentifier,
                objectIdentifier,
                Optional.of(issueConfirmedNotifications),
                Optional.of(lifetimeSeconds(lifetime)),
                propertyIdentifier,
                covIncrement);
        return sendSubscribe(subscription, Encodings.encode(request));
    }

    /**
     * Cancels a subscription -- always sends the cancellation (a
     * {@code SubscribeCOV} or {@code SubscribeCOVProperty} request with
     * neither {@code issueConfirmedNotifications} nor {@code lifetime}
     * present) to the peer.
     *
     * <p>The local subscriber table is updated and the subscription's
     * {@link CovListener} will not be called again once the
     * {@link #unsubscribe} call has begun, regardless of whether the peer
     * ever acknowledges the cancellation request.
     */
    public CompletableFuture<Void> unsubscribe(final CovSubscriptionHandle handle) {
        Objects.requireNonNull(handle, "handle");
        final var key = new SubscriptionKey(
                handle.destination(), handle.objectIdentifier(), handle.subscriberProcessIdentifier());
        // Removing the entry first means a notification racing with this call no longer finds the
        // subscription. The cancellation is still sent when no local entry exists, for example
        // after close or a second unsubscribe.
        final var subscription = subscriptions.remove(key);
        if (subscription != null) {
            subscription.cancelled = true;
            subscriptions.remove(key, subscription);
            cancelRenewal(subscription);
            cancelPoll(subscription);
            save();
        }
        final var polled = pollingSubscriptions.remove(key);
        if (polled != null) {
            polled.cancelled = true;
            cancelPoll(polled);
        }

        final Encodable request;
        // The cancellation must use the same service as the subscription. The handle's property
        // identifier decides which one.
        if (handle.propertyIdentifier().isPresent()) {
            request = new SubscribeCOVPropertyRequest(
                    handle.subscriberProcessIdentifier(),
                    handle.objectIdentifier(),
                    Optional.empty(),
                    Optional.empty(),
                    handle.propertyIdentifier().orElseThrow(),
                    Optional.empty());
        } else {
            request = new SubscribeCOVRequest(
                    handle.subscriberProcessIdentifier(),
                    handle.objectIdentifier(),
                    Optional.empty(),
                    Optional.empty());
        }
        final var serviceChoice = handle.propertyIdentifier().isPresent()
                ? ConfirmedServiceChoice.SUBSCRIBE_COV_PROPERTY.number()
                : ConfirmedServiceChoice.SUBSCRIBE_COV.number();
        // If requireSimpleAck throws, the returned future fails, but the local entry is gone
        // either way.
        return localDevice.sendConfirmedRequest(handle.destination(), serviceChoice, Encodings.encode(request))
                .thenApply(ApduResponses::requireSimpleAck);
    }

    /**
     * Reads the persisted subscription table (see {@link #setPersistence})
     * and re-establishes every persisted subscription with {@code listener}
     * as each one's notification callback, since {@link CovListener}
     * references are never persisted.
     *
     * <p>Returns a future that completes with the handles of all restored
     * subscriptions once every restored subscription has been acknowledged,
     * or completes exceptionally if any of them fails. A failed subscription
     * falls back to polling like any other failed subscription request.
     *
     * <p>While {@code restore} runs, persistence writes are suppressed; once
     * all requests have completed, the current subscription table is
     * written.
     */
    public CompletableFuture<List<CovSubscriptionHandle>> restore(final CovListener listener) {
        Objects.requireNonNull(listener, "listener");
        final Persistence store = persistence;
        final String key = persistenceKey;
        if (store == null || key == null) {
            return CompletableFuture.completedFuture(List.of());
        }

        final Optional<String> hex = store.load(key);
        if (hex.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }

        final DecodeBuffer buffer = DecodeBuffer.wrap(Persistence.fromHex(hex.get()));
        // The stored format is this count followed by that many entries in Subscription.encode
        // order.
        final int count = (int) UnsignedInteger.decode(buffer).value();
        if (count == 0) {
            return CompletableFuture.completedFuture(List.of());
        }

        final List<Subscription> restored = new ArrayList<>(count);
        int maxProcessIdentifier = 0;
        for (int i = 0; i < count; i++) {
            final Subscription subscription = decodeSubscription(buffer, listener);
            restored.add(subscription);
            // Example: restored identifiers 3 and 7 raise the counter to at least 8.
            maxProcessIdentifier = Math.max(maxProcessIdentifier, subscription.processIdentifier);
        }
        // Never re-use a process identifier that belongs to a restored subscription.
        nextProcessIdentifier.set(Math.max(nextProcessIdentifier.get(), maxProcessIdentifier + 1));

        // Suppresses save() while the acks arrive one at a time, so the stored table is not
        // rewritten holding only the entries acknowledged so far. A restored subscription that
        // fails never enters the table, so the single save after completion drops it from storage
        // for good.
        restoring = true;
        final List<CompletableFuture<CovSubscriptionHandle>> futures = new ArrayList<>(count);
        // Restored subscriptions are not checked against maxSubscriptions.
        for (final Subscription subscription : restored) {
            futures.add(sendSubscribe(subscription, buildSubscribeRequest(subscription)));
        }
        // Fails if any single restore fails. Subscriptions that were acknowledged stay active and
        // in the table regardless.
        final CompletableFuture<List<CovSubscriptionHandle>> result =
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenApply(v -> futures.stream().map(CompletableFuture::join).toList());
        result.whenComplete((handles, ex) -> {
            restoring = false;
            save();
        });
        return result;
    }

    /**
     * Shuts down the internal scheduler and forgets all subscriptions.
     * Subscriptions are not cancelled with their peers on close (only
     * {@link #unsubscribe} does that); they are simply no longer renewed.
     */
    @Override
    public void close() {
        // Marking each subscription cancelled first makes a renew or poll task that is already
        // running, or a renewal response still in flight, return without rescheduling.
        for (final Subscription subscription : subscriptions.values()) {
            subscription.cancelled = true;
            cancelRenewal(subscription);
            cancelPoll(subscription);
        }
        subscriptions.clear();
        scheduler.shutdown();
        try {
            // Waits up to 5 s, then interrupts whatever is still running.
            if (!scheduler.awaitTermination(SHUTDOWN_TIMEOUT.toSeconds(), TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (final InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt status that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }

    /* -- Establishment --------------------------------------------------- */

    private CompletableFuture<CovSubscriptionHandle> sendSubscribe(final Subscription subscription, final byte[] requestBytes) {
        final var serviceChoice = subscription.propertyIdentifier.isPresent()
                ? ConfirmedServiceChoice.SUBSCRIBE_COV_PROPERTY.number()
                : ConfirmedServiceChoice.SUBSCRIBE_COV.number();
        return localDevice.sendConfirmedRequest(subscription.destination, serviceChoice, requestBytes)
                .thenApply(apdu -> {
                    ApduResponses.requireSimpleAck(apdu);
                    activateSubscription(subscription);
                    return subscription.handle();
                })
                .whenComplete((handle, ex) -> {
                    if (ex != null) {
                        log.warn("COV subscription request failed for {}: {}", subscription.key(), ex.getMessage());
                        // Runs for renewals as well as first attempts. The returned future still
                        // fails; this only starts polling.
                        activatePollFallback(subscription);
                    }
                });
    }

    private void activateSubscription(final Subscription subscription) {
        // A renewal puts the same object back under the same key.
        subscriptions.put(subscription.key(), subscription);
        // unsubscribe or close may have run while the request was in flight.
        if (subscription.cancelled) {
            subscriptions.remove(subscription.key(), subscription);
            return;
        }
        // A successful subscribe or renewal supersedes polling.
        cancelPoll(subscription);
        scheduleRenewal(subscription, false);
        save();
    }

    /* -- Renewal ---------------------------------------------------------- */

    private void scheduleRenewal(final Subscription subscription, final boolean afterFailure) {
        if (subscription.cancelled || subscription.lifetime.isZero()) {
            return; // indefinite subscriptions are never renewed
        }
        // Keeps at most one renewal task per subscription.
        cancelRenewal(subscription);
        // Example: a 600 s lifetime renews after 540000 ms, and a failed renewal is retried 60000
        // ms later. The 1 ms floor keeps the delay positive for lifetimes under 2 ms.
        final long delayMillis = afterFailure
                ? RENEWAL_RETRY_INTERVAL.toMillis()
                : Math.max(1, (long) (subscription.lifetime.toMillis() * RENEWAL_FRACTION));
        subscription.renewalTask = scheduler.schedule(
                () -> renew(subscription), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void renew(final Subscription subscription) {
        // cancel(false) does not stop a task that is already running, so the flag is checked again
        // here.
        if (subscription.cancelled) {
            return;
        }
        log.debug("Renewing COV subscription {}", subscription.key());
        final byte[] requestBytes;
        if (subscription.propertyIdentifier.isPresent()) {
            requestBytes = Encodings.encode(new SubscribeCOVPropertyRequest(
                    subscription.processIdentifier,
                    subscription.objectIdentifier,
                    Optional.of(subscription.issueConfirmedNotifications),
                    Optional.of(lifetimeSeconds(subscription.lifetime)),
                    subscription.propertyIdentifier.orElseThrow(),
                    subscription.covIncrement));
        } else {
            requestBytes = Encodings.encode(new SubscribeCOVRequest(
                    subscription.processIdentifier,
                    subscription.objectIdentifier,
                    Optional.of(subscription.issueConfirmedNotifications),
                    Optional.of(lifetimeSeconds(subscription.lifetime))));
        }
        // A failed renewal leaves the subscription in the table and retries
        // after RENEWAL_RETRY_INTERVAL.
        sendSubscribe(subscription, requestBytes).whenComplete((handle, ex) -> {
            // unsubscribe, close or a terminating notification may have happened while the request
            // was in flight.
            if (!subscription.cancelled) {
                // On success, activateSubscription has already scheduled a renewal.
                // scheduleRenewal cancels that task first, so this call replaces it and only one
                // renewal is ever pending.
                scheduleRenewal(subscription, ex != null);
            }
        });
    }

    /* -- Poll fallback --------------------------------------------------- */

    private void activatePollFallback(final Subscription subscription) {
        // Repeated renewal failures call this again and again. The pollTask check keeps it to one
        // poll task per subscription.
        if (subscription.cancelled || subscription.pollTask != null || pollListener == null) {
            return;
        }
        // An object-level subscription polls the present value.
        final var pollProperty = subscription.propertyIdentifier.orElse(PropertyIdentifier.PRESENT_VALUE);
        log.debug("Activating COV poll fallback for {} every {}", subscription.key(), pollInterval);
        // Initial delay 0 gives an immediate first read. scheduleWithFixedDelay rejects a zero
        // delay, hence the 1 ms floor for a zero pollInterval. poll() only starts an asynchronous
        // read and returns, so each delay runs from when a read was issued, not from when it
        // completed.
        pollingSubscriptions.put(subscription.key(), subscription);
        subscription.pollTask = scheduler.scheduleWithFixedDelay(
                () -> poll(subscription, pollProperty),
                0,
                Math.max(1, pollInterval.toMillis()),
                TimeUnit.MILLISECONDS);
    }

    private void poll(final Subscription subscription, final PropertyIdentifier pollProperty) {
        // Checked again for the same reason as in renew: cancel(false) leaves a running task
        // alone.
        if (subscription.cancelled) {
            return;
        }
        propertyManager.readProperty(subscription.destination, subscription.objectIdentifier, pollProperty)
                .thenAccept(ack -> {
                    // Local copy of the volatile field, so the null check and the call see the
                    // same listener even if setPollFallbackListener(null) runs in between.
                    CovPollListener pollListener = this.pollListener;
                    if (pollListener != null) {
                        pollListener.onPolledValue(
                                subscription.handle(), BacnetValueReader.decode(ack.propertyValue()));
                    }
                })
                .exceptionally(ex -> {
                    log.debug("COV poll fallback read failed for {}: {}", subscription.key(), ex.getMessage());
                    return null;
                });
    }

    private void cancelRenewal(final Subscription subscription) {
        ScheduledFuture<?> task = subscription.renewalTask;
        if (task != null) {
            task.cancel(false);
            subscription.renewalTask = null;
        }
    }

    private void cancelPoll(final Subscription subscription) {
        pollingSubscriptions.remove(subscription.key(), subscription);
        ScheduledFuture<?> task = subscription.pollTask;
        if (task != null) {
            task.cancel(false);
            subscription.pollTask = null;
        }
    }

    /* -- Notification dispatch ------------------------------------------- */

    private Optional<byte[]> handleConfirmedNotification(final Address source, final byte[] serviceRequest) {
        try {
            dispatchNotification(source, CovNotification.decode(DecodeBuffer.wrap(serviceRequest)));
        } catch (final RuntimeException e) {
            log.warn("Discarding undecodable confirmed COV notification from {}: {}", source, e.getMessage());
        }
        // Returns empty whether or not decoding and dispatch succeeded.
        return Optional.empty();
    }

    private void handleUnconfirmedNotification(final Address source, final byte[] serviceRequest) {
        try {
            dispatchNotification(source, CovNotification.decode(DecodeBuffer.wrap(serviceRequest)));
        } catch (final RuntimeException e) {
            log.warn("Discarding undecodable unconfirmed COV notification from {}: {}", source, e.getMessage());
        }
    }

    private void dispatchNotification(final Address source, final CovNotification notification) {
        // Matched on the notification's source address, so notifications from an address unequal
        // to the one subscribed to are ignored. A notification that arrives before the subscribe
        // ack is ignored too, because only acknowledged subscriptions are in the table.
        final var key = new SubscriptionKey(
                source,
                notification.monitoredObjectIdentifier(),
                notification.subscriberProcessIdentifier());
        final Subscription subscription = subscriptions.get(key);
        if (subscription == null) {
            log.debug("Ignoring COV notification for unknown subscription {}", key);
            return;
        }
        // A real notification means the subscription is still being honored
        // -- make sure a degraded-to-polling subscription actually stops
        // polling.
        cancelPoll(subscription);
        // Terminating before calling the listener means the subscription is already out of the
        // table and cancelled when this final notification is delivered. The listener gets this
        // one call and no more.
        if (notification.timeRemaining() == 0) {
            // The peer has just told us it is terminating this subscription
            // entirely -- stop renewing it and forget it.
            terminateSubscription(subscription);
        }
        try {
            subscription.listener.onNotification(notification);
        } catch (final RuntimeException e) {
            log.warn("CovListener threw for subscription {}: {}", key, e.getMessage(), e);
        }
    }

    private void terminateSubscription(final Subscription subscription) {
        subscriptions.remove(subscription.key());
        subscription.cancelled = true;
        cancelRenewal(subscription);
        cancelPoll(subscription);
        save();
        log.debug("COV subscription terminated by peer: {}", subscription.key());
    }

    /* -- Conversions ----------------------------------------------------- */

    private static int lifetimeSeconds(final Duration lifetime) {
        // getSeconds drops the fraction, so 1.9 s is sent as 1 s.
        final long seconds = lifetime.getSeconds();
        if (seconds < 0 || seconds > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid COV subscription lifetime: " + lifetime);
        }
        return (int) seconds;
    }

    /* -- Persistence ------------------------------------------------------ */

    private synchronized void save() {
        final Persistence store = persistence;
        final String key = persistenceKey;
        // While restore is running, one write at its end replaces all the others.
        if (store == null || key == null || restoring) {
            return;
        }
        final EncodeBuffer buffer = new EncodeBuffer();
        final List<Subscription> snapshot = new ArrayList<>(subscriptions.values());
        new UnsignedInteger(snapshot.size()).encode(buffer);
        for (final Subscription subscription : snapshot) {
            subscription.encode(buffer);
        }
        // The whole table is rewritten on every change, not just the entry that changed.
        store.save(key, Persistence.toHex(buffer.toByteArray()));
    }

    private Subscription decodeSubscription(final DecodeBuffer buffer, final CovListener listener) {
        final var destination = Address.decode(buffer);
        final var objectIdentifier = ObjectIdentifier.decode(buffer);
        // Flags are stored as 0 or 1; any nonzero value reads as true.
        final boolean hasProperty = UnsignedInteger.decode(buffer).value() != 0;
        final Optional<PropertyIdentifier> propertyIdentifier =
                hasProperty ? Optional.of(PropertyIdentifier.decode(buffer)) : Optional.empty();
        final var processIdentifier = (int) UnsignedInteger.decode(buffer).value();
        final boolean issueConfirmedNotifications = UnsignedInteger.decode(buffer).value() != 0;
        // Lifetimes are stored in whole seconds, so a 90.5 s lifetime comes back as 90 s.
        final long lifetimeSeconds = UnsignedInteger.decode(buffer).value();
        final boolean hasCovIncrement = UnsignedInteger.decode(buffer).value() != 0;
        final Optional<Float> covIncrement =
                hasCovIncrement ? Optional.of(Real.decode(buffer).value()) : Optional.empty();

        final var lifetime = Duration.ofSeconds(lifetimeSeconds);
        return new Subscription(
                destination,
                objectIdentifier,
                propertyIdentifier,
                processIdentifier,
                issueConfirmedNotifications,
                lifetime,
                covIncrement,
                listener);
    }

    private byte[] buildSubscribeRequest(final Subscription subscription) {
        if (subscription.propertyIdentifier.isPresent()) {
            return Encodings.encode(new SubscribeCOVPropertyRequest(
                    subscription.processIdentifier,
                    subscription.objectIdentifier,
                    Optional.of(subscription.issueConfirmedNotifications),
                    Optional.of(lifetimeSeconds(subscription.lifetime)),
                    subscription.propertyIdentifier.orElseThrow(),
                    subscription.covIncrement));
        }
        return Encodings.encode(new SubscribeCOVRequest(
                subscription.processIdentifier,
                subscription.objectIdentifier,
                Optional.of(subscription.issueConfirmedNotifications),
                Optional.of(lifetimeSeconds(subscription.lifetime))));
    }

    /* -- Internal types ---------------------------------------------------- */

    /**
     * Subscription identity -- see the class-level "Subscription keying"
     * note.
     */
    private record SubscriptionKey(
            Address destination, ObjectIdentifier objectIdentifier, int subscriberProcessIdentifier) {}

    /**
     * Identity and request settings are final. cancelled, renewalTask and pollTask are volatile
     * because scheduler, response and dispatch threads all read and write them.
     */
    private static final class Subscription {
        private final Address destination;
        private final ObjectIdentifier objectIdentifier;
        private final Optional<PropertyIdentifier> propertyIdentifier;
        private final int processIdentifier;
        private final boolean issueConfirmedNotifications;
        private final Duration lifetime;
        private final Optional<Float> covIncrement;
        private final CovListener listener;

        /**
         * Set to true once and never cleared. A cancelled Subscription is not activated again by
         * unsubscribe, close or termination.
         */
        private volatile boolean cancelled;
        private volatile ScheduledFuture<?> renewalTask;
        private volatile ScheduledFuture<?> pollTask;

        private Subscription(
                final Address destination,
                final ObjectIdentifier objectIdentifier,
                final Optional<PropertyIdentifier> propertyIdentifier,
                final int processIdentifier,
                final boolean issueConfirmedNotifications,
                final Duration lifetime,
                final Optional<Float> covIncrement,
                final CovListener listener) {
            this.destination = destination;
            this.objectIdentifier = objectIdentifier;
            this.propertyIdentifier = propertyIdentifier;
            this.processIdentifier = processIdentifier;
            this.issueConfirmedNotifications = issueConfirmedNotifications;
            this.lifetime = lifetime;
            this.covIncrement = covIncrement;
            this.listener = listener;
        }

        /**
         * Field order here must match decodeSubscription exactly: address, object, property flag
         * and property, process identifier, confirmed flag, lifetime seconds, increment flag and
         * increment.
         */
        private void encode(final EncodeBuffer buffer) {
            destination.encode(buffer);
            objectIdentifier.encode(buffer);
            if (propertyIdentifier.isPresent()) {
                new UnsignedInteger(1).encode(buffer);
                propertyIdentifier.get().encode(buffer);
            } else {
                new UnsignedInteger(0).encode(buffer);
            }
            new UnsignedInteger(processIdentifier).encode(buffer);
            new UnsignedInteger(issueConfirmedNotifications ? 1 : 0).encode(buffer);
            new UnsignedInteger(lifetime.getSeconds()).encode(buffer);
            if (covIncrement.isPresent()) {
                new UnsignedInteger(1).encode(buffer);
                new Real(covIncrement.get()).encode(buffer);
            } else {
                new UnsignedInteger(0).encode(buffer);
            }
        }

        /**
         * The key leaves out the property identifier because notifications are matched on object
         * and process identifier only.
         */
        private SubscriptionKey key() {
            return new SubscriptionKey(destination, objectIdentifier, processIdentifier);
        }

        /**
         * Unlike the key, the handle carries the property identifier, which unsubscribe needs to
         * pick the cancellation request.
         */
        private CovSubscriptionHandle handle() {
            return new CovSubscriptionHandle(destination, objectIdentifier, propertyIdentifier, processIdentifier);
        }
    }

    private static ThreadFactory namedThreadFactory(final String namePrefix) {
        // Daemon threads, so the scheduler does not keep the JVM alive if close is never called.
        // Threads are named from bacnet-cov-0 upward.
        return Thread.ofPlatform().name(namePrefix, 0).daemon(true).factory();
    }
}
