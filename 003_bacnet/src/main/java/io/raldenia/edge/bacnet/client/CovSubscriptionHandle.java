package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.Optional;

/**
 * Handle returned by {@link CovManager#subscribeCOV}.
 * Passed back to {@link CovManager#unsubscribe} to cancel a
 * subscription.
 *
 * <p>{@link #propertyIdentifier} is present iff this is a single-property
 * subscription; empty means a whole-object subscription.
 */
public record CovSubscriptionHandle(
    /** Peer the subscription was sent to. */
    Address destination,
    /** Object instance reference. */
    ObjectIdentifier objectIdentifier,
    /** {@link Optional#empty()} for whole-object subscriptions; present for single-property subscriptions. */
    Optional<PropertyIdentifier> propertyIdentifier,
    /** Subscriber process identifier of the subscription. */
    int subscriberProcessIdentifier
) {
    /**
     * Nulls are rejected with IllegalArgumentException, not the NullPointerException used by
     * CovManager's checks. subscriberProcessIdentifier is a primitive int with no range check.
     */
    public CovSubscriptionHandle {
        if (destination == null) {
            throw new IllegalArgumentException("CovSubscriptionHandle destination cannot be null");
        }
        if (objectIdentifier == null) {
            throw new IllegalArgumentException("CovSubscriptionHandle objectIdentifier cannot be null");
        }
        // A null Optional is rejected, so Optional.empty() is the only marker for a whole-object
        // subscription. This keeps the "present iff single-property" rule on the record.
        if (propertyIdentifier == null) {
            throw new IllegalArgumentException("CovSubscriptionHandle propertyIdentifier cannot be null (use Optional.empty())");
        }
    }
}
