/*
 * Holds one change-of-value subscription: the subscribing process, the monitored property
 * reference, the confirmed-notification flag, the time remaining and an optional increment.
 * writeFields and readFields fix the field order under context tags 0 to 4. Both the bare and the
 * bracketed encode and decode overloads delegate to them, so the two forms differ only by the
 * surrounding opening and closing tag. The four required fields are read unconditionally, while
 * the increment is read only when the next tag matches it.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * {@code COVSubscription}: a subscriber, the monitored property and the subscription's settings.
 */
public record COVSubscription(
        RecipientProcess recipientProcess,
        ObjectPropertyReference monitoredPropertyReference,
        BacnetBoolean issueConfirmedNotifications,
        UnsignedInteger timeRemaining,
        Optional<Real> covIncrement
) implements Encodable {

    /**
     * Context tag numbers shared by writeFields and readFields, so encoding and decoding stay
     * aligned.
     */
    private static final int RECIPIENT_PROCESS_TAG = 0;
    private static final int MONITORED_PROPERTY_REFERENCE_TAG = 1;
    private static final int ISSUE_CONFIRMED_NOTIFICATIONS_TAG = 2;
    private static final int TIME_REMAINING_TAG = 3;
    private static final int COV_INCREMENT_TAG = 4;

    /**
     * Rejects null for all five components; a missing increment must be Optional.empty().
     */
    public COVSubscription {
        if (recipientProcess == null
                || monitoredPropertyReference == null
                || issueConfirmedNotifications == null
                || timeRemaining == null
                || covIncrement == null) {
            throw new IllegalArgumentException("COVSubscription fields cannot be null");
        }
    }

    /**
     * Convenience form for a subscription without a COV increment.
     */
    public COVSubscription(
            final RecipientProcess recipientProcess,
            final ObjectPropertyReference monitoredPropertyReference,
            final BacnetBoolean issueConfirmedNotifications,
            final UnsignedInteger timeRemaining) {
        this(recipientProcess, monitoredPropertyReference, issueConfirmedNotifications, timeRemaining, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        writeFields(buffer);
    }

    /**
     * For example, with tag 3 the output is opening tag 3, the field sequence, then closing tag 3.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        writeFields(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Writes fields in tag order 0 to 4, which is exactly the order readFields expects; an absent
     * increment writes nothing.
     */
    private void writeFields(final EncodeBuffer buffer) {
        recipientProcess.encode(buffer, RECIPIENT_PROCESS_TAG);
        monitoredPropertyReference.encode(buffer, MONITORED_PROPERTY_REFERENCE_TAG);
        issueConfirmedNotifications.encode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG);
        timeRemaining.encode(buffer, TIME_REMAINING_TAG);
        covIncrement.ifPresent(inc -> inc.encode(buffer, COV_INCREMENT_TAG));
    }

    public static COVSubscription decode(final DecodeBuffer buffer) {
        return readFields(buffer);
    }

    /**
     * readFields consumes nothing after the time remaining unless the increment tag is next, so
     * closing tag N is still unread here for requireClosingTag.
     */
    public static COVSubscription decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var value = readFields(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    /**
     * Reads the four required fields in fixed order, each through a decode that is given its
     * expected tag number.
     */
    private static COVSubscription readFields(final DecodeBuffer buffer) {
        var recipientProcess = RecipientProcess.decode(buffer, RECIPIENT_PROCESS_TAG);
        var monitoredPropertyReference = ObjectPropertyReference.decode(buffer, MONITORED_PROPERTY_REFERENCE_TAG);
        var issueConfirmedNotifications = BacnetBoolean.decode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG);
        var timeRemaining = UnsignedInteger.decode(buffer, TIME_REMAINING_TAG);
        var covIncrement = Optional.<Real>empty();
        // At the end of the buffer the increment stays empty rather than raising an error.
        if (buffer.hasRemaining()) {
            var next = buffer.peekTag();
            // Requires a primitive context tag numbered 4; any other next tag, such as the
            // enclosing closing tag, is left unread and the increment stays empty.
            if (next.isPrimitive() && next.isContextSpecific() && next.number() == COV_INCREMENT_TAG) {
                covIncrement = Optional.of(Real.decode(buffer, COV_INCREMENT_TAG));
            }
        }
        return new COVSubscription(
                recipientProcess,
                monitoredPropertyReference,
                issueConfirmedNotifications,
                timeRemaining,
                covIncrement
        );
    }
}
