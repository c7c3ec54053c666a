/*
 * Models one COV-multiple subscription entry as a record of four mandatory fields plus an optional
 * list of subscription specifications. The encode method writes the four fields under context tags
 * 0 to 3 in that order. When the list is present, it follows wrapped in opening and closing tag 4,
 * with each CovSubscriptionSpecification encoding itself inside. The decode method reads the same
 * sequence and only takes the list when the next tag is context tag 4. The convenience
 * constructors all route through the canonical constructor, which validates fields and copies the
 * list.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * {@code BACnetCOVMultipleSubscription}.
 * <p>
 * A recipient, an issue-confirmed-notifications flag, a remaining subscription lifetime,
 * a maximum change-notification delay, and an optional list of
 * {@link CovSubscriptionSpecification}. {@code listOfCovSubscriptionSpecifications}
 * may be absent.
 */
public record CovMultipleSubscription(
        RecipientProcess recipient,
        BacnetBoolean issueConfirmedNotifications,
        UnsignedInteger timeRemaining,
        UnsignedInteger maxNotificationDelay,
        Optional<List<CovSubscriptionSpecification>> listOfCovSubscriptionSpecifications) implements Encodable {

    /**
     * Encode and decode share these numbers, so the two stay in step only if they are changed
     * together.
     */
    private static final int RECIPIENT_TAG = 0;
    private static final int ISSUE_CONFIRMED_NOTIFICATIONS_TAG = 1;
    private static final int TIME_REMAINING_TAG = 2;
    private static final int MAX_NOTIFICATION_DELAY_TAG = 3;
    private static final int LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG = 4;

    /** Canonical constructor; the optional list is defensively copied and must be non-null. */
    public CovMultipleSubscription {
        // Absence of the list is expressed as Optional.empty(); a null Optional is rejected with
        // IllegalArgumentException.
        if (recipient == null || issueConfirmedNotifications == null || timeRemaining == null
                || maxNotificationDelay == null || listOfCovSubscriptionSpecifications == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // alter this record. It also throws NullPointerException on a null element.
        listOfCovSubscriptionSpecifications = listOfCovSubscriptionSpecifications.map(List::copyOf);
    }

    /** Convenience constructor for an entry with no subscription specifications. */
    public CovMultipleSubscription(final RecipientProcess recipient, final BacnetBoolean issueConfirmedNotifications,
                                   final UnsignedInteger timeRemaining, final UnsignedInteger maxNotificationDelay) {
        // An absent list encodes nothing, unlike an empty present list.
        this(recipient, issueConfirmedNotifications, timeRemaining, maxNotificationDelay, Optional.empty());
    }

    /** Convenience constructor with an explicit list of subscription specifications. */
    public CovMultipleSubscription(final RecipientProcess recipient, final BacnetBoolean issueConfirmedNotifications,
                                   final UnsignedInteger timeRemaining, final UnsignedInteger maxNotificationDelay,
                                   final List<CovSubscriptionSpecification> listOfCovSubscriptionSpecifications) {
        // Optional.of throws NullPointerException for a null list, before the canonical
        // constructor's own null check runs.
        this(recipient, issueConfirmedNotifications, timeRemaining, maxNotificationDelay,
                Optional.of(listOfCovSubscriptionSpecifications));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        recipient.encode(buffer, RECIPIENT_TAG);
        issueConfirmedNotifications.encode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG);
        timeRemaining.encode(buffer, TIME_REMAINING_TAG);
        maxNotificationDelay.encode(buffer, MAX_NOTIFICATION_DELAY_TAG);
        // A present but empty list still writes an opening tag 4 immediately followed by closing
        // tag 4. Decode then turns that back into Optional.of of an empty list, not
        // Optional.empty().
        listOfCovSubscriptionSpecifications.ifPresent(specs -> {
            buffer.writeOpeningTag(LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG);
            for (CovSubscriptionSpecification specification : specs) {
                specification.encode(buffer);
            }
            buffer.writeClosingTag(LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG);
        });
    }

    /** Decodes a {@code BACnetCOVMultipleSubscription} from an already-positioned buffer. */
    public static CovMultipleSubscription decode(final DecodeBuffer buffer) {
        // The four mandatory fields have no presence checks; they are read in fixed tag order 0,
        // 1, 2, 3.
        final RecipientProcess recipient = RecipientProcess.decode(buffer, RECIPIENT_TAG);
        final BacnetBoolean issueConfirmedNotifications =
                BacnetBoolean.decode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG);
        final UnsignedInteger timeRemaining = UnsignedInteger.decode(buffer, TIME_REMAINING_TAG);
        final UnsignedInteger maxNotificationDelay =
                UnsignedInteger.decode(buffer, MAX_NOTIFICATION_DELAY_TAG);

        // The list is taken only if bytes remain and the next tag is context tag 4. Anything else
        // is left unread for the caller.
        Optional<List<CovSubscriptionSpecification>> listOfCovSubscriptionSpecifications = Optional.empty();
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG) {
                ConstructedTags.requireOpeningTag(buffer, LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG);
                final List<CovSubscriptionSpecification> specifications = new ArrayList<>();
                // Each specification's decode consumes its own opening and closing tag 1. The peek
                // here therefore sees either the next specification or the enclosing closing tag,
                // which requireClosingTag then checks is number 4.
                while (!buffer.peekTag().closing()) {
                    specifications.add(CovSubscriptionSpecification.decode(buffer));
                }
                ConstructedTags.requireClosingTag(buffer, LIST_OF_COV_SUBSCRIPTION_SPECIFICATIONS_TAG);
                listOfCovSubscriptionSpecifications = Optional.of(specifications);
            }
        }
        return new CovMultipleSubscription(recipient, issueConfirmedNotifications, timeRemaining,
                maxNotificationDelay, listOfCovSubscriptionSpecifications);
    }
}
