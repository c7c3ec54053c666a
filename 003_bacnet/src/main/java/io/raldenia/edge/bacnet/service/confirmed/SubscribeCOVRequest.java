package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Subscribe-COV-Request.
 *
 * <pre>
 * SubscribeCOV-Request ::= SEQUENCE {
 *   subscriberProcessIdentifier       [0] Unsigned32,
 *   monitoredObjectIdentifier         [1] BACnetObjectIdentifier,
 *   issueConfirmedNotifications       [2] BOOLEAN OPTIONAL,
 *   lifetime                          [3] Unsigned OPTIONAL
 * }
 * </pre>
 *
 * <p>{@code issueConfirmedNotifications} and {@code lifetime} are absent entirely to perform
 * a cancellation of an existing subscription.</p>
 */
public record SubscribeCOVRequest(int subscriberProcessIdentifier,
                                  ObjectIdentifier monitoredObjectIdentifier,
                                  Optional<Boolean> issueConfirmedNotifications,
                                  Optional<Integer> lifetime) implements Encodable {

    /**
     * Canonical constructor — validates required fields.
     *
     * @throws IllegalArgumentException if any required field is null
     */
    public SubscribeCOVRequest {
        // Only the reference-typed components need checking; subscriberProcessIdentifier is a
        // primitive int and cannot be null.
        if (monitoredObjectIdentifier == null) {
            throw new IllegalArgumentException("SubscribeCOVRequest monitoredObjectIdentifier cannot be null");
        }
        // Absence is expressed with Optional.empty(), never null, so encode can call ifPresent
        // without guarding.
        if (issueConfirmedNotifications == null) {
            throw new IllegalArgumentException("SubscribeCOVRequest issueConfirmedNotifications cannot be null");
        }
        if (lifetime == null) {
            throw new IllegalArgumentException("SubscribeCOVRequest lifetime cannot be null");
        }
    }

    /**
     * Convenience constructor for a cancellation request (both optional fields absent).
     *
     * @param subscriberProcessIdentifier the process identifier of the subscription to cancel
     * @param monitoredObjectIdentifier   the object of the subscription to cancel
     */
    public SubscribeCOVRequest(final int subscriberProcessIdentifier,
                                final ObjectIdentifier monitoredObjectIdentifier) {
        // With both optionals empty, encode writes only tags [0] and [1]. That is the cancellation
        // form described above.
        this(subscriberProcessIdentifier, monitoredObjectIdentifier, Optional.empty(), Optional.empty());
    }

    /**
     * Context tag numbers from the ASN.1 sequence; encode and decode must use the same values.
     */
    private static final int SUBSCRIBER_PROCESS_IDENTIFIER_TAG = 0;
    private static final int MONITORED_OBJECT_IDENTIFIER_TAG   = 1;
    private static final int ISSUE_CONFIRMED_NOTIFICATIONS_TAG = 2;
    private static final int LIFETIME_TAG                      = 3;

    @Override
    public void encode(final EncodeBuffer buffer) {
        new UnsignedInteger(subscriberProcessIdentifier)
                .encode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG);
        monitoredObjectIdentifier.encode(buffer, MONITORED_OBJECT_IDENTIFIER_TAG);
        // Optional fields are written in tag order, [2] then [3], and are omitted entirely when
        // empty.
        issueConfirmedNotifications.ifPresent(v ->
                new BacnetBoolean(v).encode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG));
        lifetime.ifPresent(v ->
                new UnsignedInteger(v.intValue()).encode(buffer, LIFETIME_TAG));
    }

    /**
     * Decodes a {@link SubscribeCOVRequest} from the supplied buffer.
     *
     * <p>Context tags 2 and 3 are optional. Decoding stops at the first tag that is not
     * context tag 2 or 3, leaving it in the buffer.</p>
     *
     * @param buffer the buffer to decode from
     * @return the decoded request
     */
    public static SubscribeCOVRequest decode(final DecodeBuffer buffer) {
        final int subscriberProcessIdentifier =
                (int) UnsignedInteger.decode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG).value();
        final ObjectIdentifier monitoredObjectIdentifier =
                ObjectIdentifier.decode(buffer, MONITORED_OBJECT_IDENTIFIER_TAG);

        Optional<Boolean> issueConfirmedNotifications = Optional.empty();
        Optional<Integer> lifetime = Optional.empty();

        // Optional fields [2] and [3]
        while (buffer.hasRemaining()) {
            // The loop accepts [2] and [3] in either order. A repeated tag replaces the earlier
            // value. The loop stops at the end of the buffer, at any application tag, or at any
            // other context tag, and leaves that tag unread.
            final Tag next = buffer.peekTag();
            if (!next.isContextSpecific()) break;
            if (next.number() == ISSUE_CONFIRMED_NOTIFICATIONS_TAG) {
                issueConfirmedNotifications = Optional.of(
                        BacnetBoolean.decode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG).value());
            } else if (next.number() == LIFETIME_TAG) {
                lifetime = Optional.of(
                        (int) UnsignedInteger.decode(buffer, LIFETIME_TAG).value());
            } else {
                break;
            }
        }
        // Any optional field not seen in the loop stays Optional.empty(), so a request carrying
        // only [0] and [1] decodes as a cancellation.
        return new SubscribeCOVRequest(subscriberProcessIdentifier, monitoredObjectIdentifier,
                issueConfirmedNotifications, lifetime);
    }
}
