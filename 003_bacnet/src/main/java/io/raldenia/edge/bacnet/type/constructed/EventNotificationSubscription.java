/*
 * Describes one event-notification subscriber and converts it to and from a sequence of
 * context-tagged elements. Encode wraps the recipient in opening/closing tag 0 and writes the
 * process identifier under tag 1. It writes the two optional fields under tags 2 and 3 only when
 * they are present. Decode reads the required parts in the same order, then checks for each
 * optional element in turn by peeking at the next tag.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Objects;
import java.util.Optional;

/**
 * EventNotificationSubscription — one subscriber to event notifications.
 *
 * <p>Wire contract: [0] recipient ({@link Recipient}) inside an opening/closing tag pair,
 * [1] UnsignedInteger processIdentifier, [2] Boolean optional
 * (issueConfirmedNotifications), [3] UnsignedInteger optional (timeRemaining).</p>
 */
public record EventNotificationSubscription(
    Recipient recipient,
    UnsignedInteger processIdentifier,
    Optional<BacnetBoolean> issueConfirmedNotifications,
    Optional<UnsignedInteger> timeRemaining
) implements Encodable {

    private static final int RECIPIENT_TAG = 0;
    private static final int PROCESS_IDENTIFIER_TAG = 1;
    private static final int ISSUE_CONFIRMED_TAG = 2;
    private static final int TIME_REMAINING_TAG = 3;

    /**
     * Objects.requireNonNull throws NullPointerException, so absent optional fields must be passed
     * as Optional.empty(), not null.
     */
    public EventNotificationSubscription {
        Objects.requireNonNull(recipient, "recipient cannot be null");
        Objects.requireNonNull(processIdentifier, "processIdentifier cannot be null");
        Objects.requireNonNull(issueConfirmedNotifications, "issueConfirmedNotifications optional cannot be null");
        Objects.requireNonNull(timeRemaining, "timeRemaining optional cannot be null");
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeOpeningTag(RECIPIENT_TAG);
        recipient.encode(buffer);
        buffer.writeClosingTag(RECIPIENT_TAG);
        processIdentifier.encode(buffer, PROCESS_IDENTIFIER_TAG);
        issueConfirmedNotifications.ifPresent(value -> value.encode(buffer, ISSUE_CONFIRMED_TAG));
        timeRemaining.ifPresent(value -> value.encode(buffer, TIME_REMAINING_TAG));
    }

    public static EventNotificationSubscription decode(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, RECIPIENT_TAG);
        final Recipient recipient = Recipient.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, RECIPIENT_TAG);

        final UnsignedInteger processIdentifier = UnsignedInteger.decode(buffer, PROCESS_IDENTIFIER_TAG);

        Optional<BacnetBoolean> issueConfirmedNotifications = Optional.empty();
        Optional<UnsignedInteger> timeRemaining = Optional.empty();
        // Each optional field is taken only if bytes remain and the next tag is context-specific
        // with that field's number; otherwise nothing is consumed and the field stays empty. Tag 2
        // is tested first. Input that continues with tag 3 therefore leaves
        // issueConfirmedNotifications empty and still fills timeRemaining. Input with tag 3
        // followed by tag 2 reads the tag 3 and leaves the tag 2 unread for the caller.
        if (buffer.hasRemaining()) {
            final Tag optionalTag = buffer.peekTag();
            if (optionalTag.isContextSpecific() && optionalTag.number() == ISSUE_CONFIRMED_TAG) {
                issueConfirmedNotifications = Optional.of(BacnetBoolean.decode(buffer, ISSUE_CONFIRMED_TAG));
            }
        }
        if (buffer.hasRemaining()) {
            final Tag optionalTag = buffer.peekTag();
            if (optionalTag.isContextSpecific() && optionalTag.number() == TIME_REMAINING_TAG) {
                timeRemaining = Optional.of(UnsignedInteger.decode(buffer, TIME_REMAINING_TAG));
            }
        }
        return new EventNotificationSubscription(
            recipient, processIdentifier, issueConfirmedNotifications, timeRemaining);
    }
}
