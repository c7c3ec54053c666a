package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.service.CovNotification;

/**
 * Receives Change-of-Value notifications, each decoded into a {@link CovNotification}.
 */
@FunctionalInterface
public interface CovListener {

    /**
     * Handles one received Change-of-Value notification.
     *
     * @param notification the decoded notification
     */
    void onNotification(CovNotification notification);
}
