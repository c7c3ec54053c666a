/*
 * Carries a shared CovNotification as the body of the confirmed COV notification request. Encoding
 * and decoding hand the buffer straight to that type, so this record adds no tags or bytes of its
 * own.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.service.CovNotification;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * Request type for a confirmed COV notification.
 * <p>
 * This is just a wrapper for {@link io.raldenia.edge.bacnet.service.CovNotification}.
 */
public record ConfirmedCovNotificationRequest(CovNotification notification) implements Encodable {

    /**
     * Rejecting null here means encode never dereferences a missing notification.
     */
    public ConfirmedCovNotificationRequest {
        if (notification == null) {
            throw new IllegalArgumentException("ConfirmedCovNotificationRequest notification cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        notification.encode(buffer);
    }

    /**
     * Whatever CovNotification.decode consumes from the current position forms the whole request
     * body.
     */
    public static ConfirmedCovNotificationRequest decode(final DecodeBuffer buffer) {
        return new ConfirmedCovNotificationRequest(CovNotification.decode(buffer));
    }
}
