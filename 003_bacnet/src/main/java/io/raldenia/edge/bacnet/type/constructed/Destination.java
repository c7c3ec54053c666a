package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * Destination - a recipient configuration for notifications.
 * <pre>
 * Destination ::= SEQUENCE {
 *     valid-days                  [0] DaysOfWeek,
 *     from-time                   [1] BACnetTime,
 *     to-time                     [2] BACnetTime,
 *     recipient                   [3] BACnetRecipient,
 *     process-identifier          [4] Unsigned32,
 *     issue-confirmed-notifications [5] BOOLEAN,
 *     transitions                 [6] EventTransitionBits
 * }
 * </pre>
 *
 * <p>The validDays field is a 7-bit bitstring where bit 0 is Monday, bit 6 is Sunday.
 *
 * @param validDays                   the days of the week this destination is valid
 * @param fromTime                    start time of the valid time range
 * @param toTime                      end time of the valid time range
 * @param recipient                   the recipient address
 * @param processIdentifier           the process identifier for notifications
 * @param issueConfirmedNotifications whether to use confirmed notifications
 * @param transitions                 which event transitions to send (TO-OFFNORMAL, TO-FAULT, etc.)
 */
public record Destination(
        BitString validDays,
        BacnetTime fromTime,
        BacnetTime toTime,
        Recipient recipient,
        long processIdentifier,
        boolean issueConfirmedNotifications,
        EventTransitionBits transitions
) implements Encodable {

    /**
     * Context tag numbers 0 to 6 follow the field order of the sequence; encode and decode both
     * write and read them in this order.
     */
    private static final int VALID_DAYS_TAG = 0;
    private static final int FROM_TIME_TAG = 1;
    private static final int TO_TIME_TAG = 2;
    private static final int RECIPIENT_TAG = 3;
    private static final int PROCESS_IDENTIFIER_TAG = 4;
    private static final int ISSUE_CONFIRMED_TAG = 5;
    private static final int TRANSITIONS_TAG = 6;
    private static final int VALID_DAYS_BIT_COUNT = 7;

    public Destination {
        // When validDays is supplied it must hold exactly seven bits, one per day with bit 0 as
        // Monday.
        if (validDays != null && validDays.size() != VALID_DAYS_BIT_COUNT) {
            throw new IllegalArgumentException("Destination validDays must have exactly 7 bits");
        }
    }

    /**
     * All seven fields are written in tag order with none optional, and decode reads them in the
     * same fixed order.
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // validDays [0]
        validDays.encode(buffer, VALID_DAYS_TAG);

        // fromTime [1]
        fromTime.encode(buffer, FROM_TIME_TAG);

        // toTime [2]
        toTime.encode(buffer, TO_TIME_TAG);

        // recipient [3] - opening tag, recipient, closing tag
        buffer.writeOpeningTag(RECIPIENT_TAG);
        // Recipient writes its own encoding inside the [3] wrapper; only the surrounding opening
        // and closing tags are handled here.
        recipient.encode(buffer);
        buffer.writeClosingTag(RECIPIENT_TAG);

        // processIdentifier [4]
        new UnsignedInteger(processIdentifier).encode(buffer, PROCESS_IDENTIFIER_TAG);

        // issueConfirmedNotifications [5]
        new BacnetBoolean(issueConfirmedNotifications).encode(buffer, ISSUE_CONFIRMED_TAG);

        // transitions [6]
        transitions.encode(buffer, TRANSITIONS_TAG);
    }

    /**
     * Decode a Destination from the buffer.
     *
     * @param buffer the buffer to read from
     * @return the decoded Destination
     */
    public static Destination decode(final DecodeBuffer buffer) {
        // validDays [0]
        BitString validDays = BitString.decode(buffer, VALID_DAYS_TAG);

        // fromTime [1]
        BacnetTime fromTime = BacnetTime.decode(buffer, FROM_TIME_TAG);

        // toTime [2]
        BacnetTime toTime = BacnetTime.decode(buffer, TO_TIME_TAG);

        // recipient [3] - opening tag, recipient, closing tag
        ConstructedTags.requireOpeningTag(buffer, RECIPIENT_TAG);
        // Recipient.decode has to stop just before the [3] closing tag for the following
        // closing-tag check to succeed.
        Recipient recipient = Recipient.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, RECIPIENT_TAG);

        // processIdentifier [4]
        long processIdentifier = UnsignedInteger.decode(buffer, PROCESS_IDENTIFIER_TAG).value();

        // issueConfirmedNotifications [5]
        boolean issueConfirmedNotifications = BacnetBoolean.decode(buffer, ISSUE_CONFIRMED_TAG).value();

        // transitions [6]
        EventTransitionBits transitions = EventTransitionBits.decode(buffer, TRANSITIONS_TAG);

        // processIdentifier is held in a long, so the full Unsigned32 range up to 4294967295 stays
        // non-negative.
        return new Destination(validDays, fromTime, toTime, recipient, processIdentifier,
                issueConfirmedNotifications, transitions);
    }

    /**
     * Check if this destination is valid on the given day of week.
     *
     * @param dayOfWeek 1-based day (1=Monday, 7=Sunday)
     * @return true if this destination is valid on that day
     */
    public boolean isValidDay(final int dayOfWeek) {
        // dayOfWeek is not range-checked here; callers pass 1 to 7, so 1 reads bit 0 and 7 reads
        // bit 6.
        return validDays.get(dayOfWeek - 1); // BACnet uses bit 0 = Monday
    }
}
