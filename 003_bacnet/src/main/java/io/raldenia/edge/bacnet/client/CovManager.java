package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.service.confirmed.SubscribeCOVPropertyMultipleRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Public-facing facade for the Change of Value (COV) subscription workflow:
 * subscribe (whole-object or single-property), unsubscribe,
 * SubscribeCOVPropertyMultiple requests directed at an arbitrary device,
 * persistence of subscriptions and the poll fall-back listener.
 *
 * <p>The subscription bookkeeping is delegated to
 * {@link CovSubscriptionManager}; this class only exposes the public
 * operations.
 */
public final class CovManager implements AutoCloseable {

    private final LocalDevice localDevice;
    private final CovSubscriptionManager subscriptionManager;

    /**
     * Both arguments are checked here, so a null fails at construction rather than later inside
     * the subscription manager. The subscription manager shares this same LocalDevice.
     */
    public CovManager(final LocalDevice localDevice, final PropertyManager propertyManager) {
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
        this.subscriptionManager =
                new CovSubscriptionManager(localDevice, Objects.requireNonNull(propertyManager, "propertyManager"));
    }

    /**
     * Attach a {@link Persistence} backend that stores subscriptions under
     * {@code key}.
     */
    public void setPersistence(final Persistence persistence, final String key) {
        subscriptionManager.setPersistence(persistence, key);
    }

    /**
     * Re-register the subscriptions persisted under this manager's
     * persistence key.
     *
     * @param listener listener that receives notifications for the restored
     *                 subscriptions
     */
    public CompletableFuture<List<CovSubscriptionHandle>> restore(final CovListener listener) {
        // Relies on the backend and key given to setPersistence.
        return subscriptionManager.restore(listener);
    }

    /**
     * Subscribe to COV for the entire object.
     *
     * @param device remote device whose address is the destination
     * @param objectIdentifier object instance reference being subscribed to
     * @param issueConfirmedNotifications whether the peer should send
     *        confirmed notifications
     * @param lifetime subscription lifetime
     * @param listener recipient for every subsequent notification
     */
    public CompletableFuture<CovSubscriptionHandle> subscribeCOV(
        final RemoteDevice device,
        final ObjectIdentifier objectIdentifier,
        final boolean issueConfirmedNotifications,
        final Duration lifetime,
        final CovListener listener
    ) {
        // Checked before device.address() is called, so a null device fails with a named message.
        // The Address overload does no null checks of its own.
        Objects.requireNonNull(device, "device");
        return subscribeCOV(device.address(), objectIdentifier, issueConfirmedNotifications, lifetime, listener);
    }

    /** Address-targeted whole-object subscription overload, see {@link #subscribeCOV(RemoteDevice, ObjectIdentifier, boolean, Duration, CovListener)}. */
    public CompletableFuture<CovSubscriptionHandle> subscribeCOV(
        final Address destination,
        final ObjectIdentifier objectIdentifier,
        final boolean issueConfirmedNotifications,
        final Duration lifetime,
        final CovListener listener
    ) {
        // All validation of destination, objectIdentifier, lifetime and listener is left to the
        // subscription manager.
        return subscriptionManager.subscribe(destination, objectIdentifier, issueConfirmedNotifications, lifetime, listener);
    }

    /**
     * Subscribe to COV for a single property of an object.
     *
     * @param device remote device whose address is the destination
     * @param objectIdentifier object instance reference
     * @param propertyIdentifier property being watched (e.g.
     *        {@link PropertyIdentifier#PRESENT_VALUE})
     * @param covIncrement optional increment for the change of value
     * @param issueConfirmedNotifications whether the peer should send
     *        confirmed notifications
     * @param lifetime subscription lifetime
     * @param listener recipient for every subsequent notification
     */
    public CompletableFuture<CovSubscriptionHandle> subscribeCOVProperty(
        final RemoteDevice device,
        final ObjectIdentifier objectIdentifier,
        final PropertyIdentifier propertyIdentifier,
        final Optional<Float> covIncrement,
        final boolean issueConfirmedNotifications,
        final Duration lifetime,
        final CovListener listener
    ) {
        Objects.requireNonNull(device, "device");
        // Same as in subscribeCOV: the device must be non-null before its address is read.
        return subscribeCOVProperty(device.address(), objectIdentifier, propertyIdentifier, covIncrement, issueConfirmedNotifications, lifetime, listener);
    }

    /** Address-targeted property subscription overload. */
    public CompletableFuture<CovSubscriptionHandle> subscribeCOVProperty(
        final Address destination,
        final ObjectIdentifier objectIdentifier,
        final PropertyIdentifier propertyIdentifier,
        final Optional<Float> covIncrement,
        final boolean issueConfirmedNotifications,
        final Duration lifetime,
        final CovListener listener
    ) {
        return subscriptionManager.subscribeProperty(destination, objectIdentifier, propertyIdentifier, covIncrement, issueConfirmedNotifications, lifetime, listener);
    }

    /**
     * Unsubscribe an existing handle.
     */
    public CompletableFuture<Void> unsubscribe(final CovSubscriptionHandle handle) {
        return subscriptionManager.unsubscribe(handle);
    }

    /**
     * Send a SubscribeCOVPropertyMultiple-Request to {@code destination}.
     * No subscription handle is registered for it.
     *
     * @return future completing once the peer returns a SimpleAck
     */
    public CompletableFuture<Void> subscribeCOVPropertyMultiple(
        final Address destination,
        final SubscribeCOVPropertyMultipleRequest request
    ) {
        // Checked before encoding so a null request fails with its name. Destination is not
        // checked at this level.
        Objects.requireNonNull(request, "request");
        // This goes straight to the LocalDevice and bypasses the subscription manager. Nothing
        // here records it, and no handle exists to unsubscribe it. The response must pass
        // ApduResponses.requireSimpleAck before the returned future completes.
        return localDevice.sendConfirmedRequest(
            destination,
            ConfirmedServiceChoice.SUBSCRIBE_COV_PROPERTY_MULTIPLE.number(),
            Encodings.encode(request)
        ).thenApply(ApduResponses::requireSimpleAck);
    }

    /**
     * Register a {@link CovPollListener} that receives polled values for
     * active subscriptions.
     */
    public void setPollFallbackListener(final CovPollListener listener) {
        subscriptionManager.setPollFallbackListener(listener);
    }

    @Override
    public void close() {
        // Only the subscription manager is closed. The LocalDevice passed in is left open, so its
        // owner must close it.
        subscriptionManager.close();
    }
}
