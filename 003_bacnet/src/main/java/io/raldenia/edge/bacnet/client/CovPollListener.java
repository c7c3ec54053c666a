package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.type.Encodable;

/**
 * Receives values obtained by polling for an active COV subscription.
 * Registered via {@link CovManager#setPollFallbackListener}.
 */
@FunctionalInterface
public interface CovPollListener {

    /**
     * @param handle    the active subscription the polled value belongs to
     * @param newValue  the polled value
     */
    void onPolledValue(CovSubscriptionHandle handle, Encodable newValue);
}
