/*
 * Represents a request that subscribes one process to change-of-value reports on several
 * properties at once. The three optional scalars are held as Optionals of their BACnet wrapper
 * types and are written as context tags 1 to 3 only when present. A required constructed [4] list
 * of subscription specifications follows them. decode reads the required process id, peeks once
 * for each optional tag in ascending order, then reads specifications until it reaches a closing
 * tag. The list is copied into an unmodifiable list at construction and copied again on each
 * access.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.CovSubscriptionSpecification;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * BACnet SubscribeCOVPropertyMultiple-Request (confirmed service).
 *
 * <p>Fields: subscriberProcessIdentifier {@code [0]}, optional
 * issueConfirmedNotifications {@code [1]}, optional lifetime {@code [2]},
 * optional maxNotificationDelay {@code [3]}, and the list of COV subscription
 * specifications in constructed {@code [4]}.
 */
public record SubscribeCOVPropertyMultipleRequest(
    Unsigned32 subscriberProcessIdentifier,
    Optional<BacnetBoolean> issueConfirmedNotifications,
    Optional<UnsignedInteger> lifetime,
    Optional<UnsignedInteger> maxNotificationDelay,
    List<CovSubscriptionSpecification> listOfCovSubscriptionSpecifications
) implements Encodable {

    /**
     * Tag numbers shared by encode and decode; the optional fields are written and looked for in
     * this ascending order.
     */
    private static final int SUBSCRIBER_PROCESS_IDENTIFIER_TAG = 0;
    private static final int ISSUE_CONFIRMED_NOTIFICATIONS_TAG = 1;
    private static final int LIFETIME_TAG = 2;
    private static final int MAX_NOTIFICATION_DELAY_TAG = 3;
    private static final int LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG = 4;

    /**
     * These checks cover the list reference itself. List.copyOf also throws NullPointerException
     * for a null element, so a list that contains null is rejected too.
     */
    public SubscribeCOVPropertyMultipleRequest {
        if (subscriberProcessIdentifier == null) {
            throw new IllegalArgumentException("subscriberProcessIdentifier cannot be null");
        }
        if (issueConfirmedNotifications == null) {
            throw new IllegalArgumentException("issueConfirmedNotifications cannot be null (use Optional.empty())");
        }
        if (lifetime == null) {
            throw new IllegalArgumentException("lifetime cannot be null (use Optional.empty())");
        }
        if (maxNotificationDelay == null) {
            throw new IllegalArgumentException("maxNotificationDelay cannot be null (use Optional.empty())");
        }
        if (listOfCovSubscriptionSpecifications == null) {
            throw new IllegalArgumentException("listOfCovSubscriptionSpecifications cannot be null");
        }
        // Reassigning the parameter in a compact constructor sets the field, so the record holds
        // an unmodifiable copy detached from the caller's list.
        listOfCovSubscriptionSpecifications = List.copyOf(listOfCovSubscriptionSpecifications);
    }

    /** Defensive copy — the backing list is immutable after construction. */
    public List<CovSubscriptionSpecification> listOfCovSubscriptionSpecifications() {
        // Returns an unmodifiable list, so callers cannot change the record's specifications
        // through it.
        return List.copyOf(listOfCovSubscriptionSpecifications);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        subscriberProcessIdentifier.encode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG);
        issueConfirmedNotifications.ifPresent(v -> v.encode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG));
        lifetime.ifPresent(v -> v.encode(buffer, LIFETIME_TAG));
        maxNotificationDelay.ifPresent(v -> v.encode(buffer, MAX_NOTIFICATION_DELAY_TAG));
        // The [4] bracket is always written, so an empty list still encodes as an opening tag
        // followed directly by its closing tag.
        buffer.writeOpeningTag(LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG);
        for (CovSubscriptionSpecification spec : listOfCovSubscriptionSpecifications) {
            spec.encode(buffer);
        }
        buffer.writeClosingTag(LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG);
    }

    /** Decode a SubscribeCOVPropertyMultiple-Request APDU from {@code buffer}. */
    public static SubscribeCOVPropertyMultipleRequest decode(final DecodeBuffer buffer) {
        final Unsigned32 subscriberProcessIdentifier = Unsigned32.decode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG);
        Optional<BacnetBoolean> issueConfirmedNotifications = Optional.empty();
        Optional<UnsignedInteger> lifetime = Optional.empty();
        Optional<UnsignedInteger> maxNotificationDelay = Optional.empty();

        // Each optional tag is looked for once, in the order 1, 2, 3 that encode writes them. A
        // field that is absent leaves its Optional empty and the tag unconsumed.
        Tag tag = buffer.peekTag();
        if (tag.isPrimitive() && tag.isContextSpecific() && tag.number() == ISSUE_CONFIRMED_NOTIFICATIONS_TAG) {
            issueConfirmedNotifications = Optional.of(BacnetBoolean.decode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG));
        }
        tag = buffer.peekTag();
        if (tag.isPrimitive() && tag.isContextSpecific() && tag.number() == LIFETIME_TAG) {
            lifetime = Optional.of(UnsignedInteger.decode(buffer, LIFETIME_TAG));
        }
        tag = buffer.peekTag();
        if (tag.isPrimitive() && tag.isContextSpecific() && tag.number() == MAX_NOTIFICATION_DELAY_TAG) {
            maxNotificationDelay = Optional.of(UnsignedInteger.decode(buffer, MAX_NOTIFICATION_DELAY_TAG));
        }

        // [4] constructed — list of CovSubscriptionSpecifications until closing tag [4].
        final List<CovSubscriptionSpecification> specs = new ArrayList<>();
        // readTag moves past the [4] opening tag so the loop starts at the first specification.
        buffer.readTag(); // consume opening tag [4]
        // Each CovSubscriptionSpecification.decode must consume a whole specification, including
        // its nested closing tags; otherwise the loop would stop at an inner closing tag. A
        // closing tag right after the opening tag yields an empty list.
        while (!buffer.peekTag().closing()) {
            specs.add(CovSubscriptionSpecification.decode(buffer));
        }
        // Consumes the closing [4] so the buffer is left positioned after this request.
        buffer.readTag(); // consume closing tag [4]

        return new SubscribeCOVPropertyMultipleRequest(
            subscriberProcessIdentifier,
            issueConfirmedNotifications,
            lifetime,
            maxNotificationDelay,
            specs
        );
    }
}
