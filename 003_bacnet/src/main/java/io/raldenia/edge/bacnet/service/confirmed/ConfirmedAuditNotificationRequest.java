/*
 * Wraps a list of audit notifications in an opening and closing context tag 0. Each notification
 * is written through its own encode between the two tags and read back until a closing tag is
 * peeked. An empty list encodes as an opening tag immediately followed by the closing tag, and
 * decodes back to an empty list.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.AuditNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * ConfirmedAuditNotification-Request body — a SEQUENCE OF AuditNotification enclosed in
 * opening and closing context tag 0.
 */
public record ConfirmedAuditNotificationRequest(List<AuditNotification> notifications) implements Encodable {

    private static final int NOTIFICATIONS_TAG = 0;

    public ConfirmedAuditNotificationRequest {
        if (notifications == null) {
            throw new IllegalArgumentException("ConfirmedAuditNotificationRequest notifications cannot be null");
        }
        // List.copyOf stores an unmodifiable list and rejects null elements with a
        // NullPointerException.
        notifications = List.copyOf(notifications);
    }

    public List<AuditNotification> notifications() {
        return List.copyOf(notifications);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeOpeningTag(NOTIFICATIONS_TAG);
        for (final AuditNotification n : notifications) {
            n.encode(buffer);
        }
        buffer.writeClosingTag(NOTIFICATIONS_TAG);
    }

    public static ConfirmedAuditNotificationRequest decode(final DecodeBuffer buffer) {
        final List<AuditNotification> notifications = new ArrayList<>();
        buffer.readTag();
        // The loop stops at the first closing tag left after each notification's own decode, and
        // the readTag below consumes that closing tag.
        while (!buffer.peekTag().closing()) {
            notifications.add(AuditNotification.decode(buffer));
        }
        buffer.readTag();
        return new ConfirmedAuditNotificationRequest(notifications);
    }
}
