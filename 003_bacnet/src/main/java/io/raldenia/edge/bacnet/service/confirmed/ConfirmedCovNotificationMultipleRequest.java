/*
 * Encodes and decodes the confirmed multiple-COV-notification request using three nested records.
 * The outer request holds a list of per-object notifications, and each notification holds a list
 * of property-value entries. Encoding writes every field with its context tag number in
 * declaration order and wraps each list in matching opening and closing tags. Decoding reads the
 * same order back and peeks at the next tag to decide whether an optional field is present,
 * without consuming it. Constructors reject null components and copy lists into unmodifiable
 * lists, so a built record cannot change afterwards.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.EncodedValue;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * ConfirmedCOVNotificationMultiple-Request ::= SEQUENCE {
 *     subscriberProcessIdentifier      [0] Unsigned32,
 *     initiatingDeviceIdentifier       [1] BACnetObjectIdentifier,
 *     timeRemaining                    [2] Unsigned,
 *     timestamp                        [3] BACnetDateTime OPTIONAL,
 *     listOfCOVNotifications           [4] SEQUENCE OF CovNotification }
 */
public record ConfirmedCovNotificationMultipleRequest(Unsigned32 subscriberProcessIdentifier,
                                                      ObjectIdentifier initiatingDeviceIdentifier,
                                                      UnsignedInteger timeRemaining,
                                                      Optional<DateTime> timestamp,
                                                      List<ConfirmedCovNotificationMultipleRequest.CovNotification> listOfCovNotifications)
        implements Encodable {

    /**
     * Context tag numbers for the outer sequence. Encode and decode share them, so changing one
     * value changes both the wire layout and what decode accepts.
     */
    private static final int SUBSCRIBER_PROCESS_IDENTIFIER_TAG = 0;
    private static final int INITIATING_DEVICE_IDENTIFIER_TAG = 1;
    private static final int TIME_REMAINING_TAG = 2;
    private static final int TIMESTAMP_TAG = 3;
    private static final int LIST_OF_COV_NOTIFICATIONS_TAG = 4;

    /**
     * Creates a new instance of {@link ConfirmedCovNotificationMultipleRequest}.
     *
     * @param subscriberProcessIdentifier not null
     * @param timestamp not null
     * @param listOfCovNotifications not null
     */
    public ConfirmedCovNotificationMultipleRequest {
        // Optional fields must be passed as Optional.empty() rather than null, because encode
        // calls ifPresent on them without a null check.
        if (subscriberProcessIdentifier == null) {
            throw new IllegalArgumentException("subscriberProcessIdentifier cannot be null");
        } else if (initiatingDeviceIdentifier == null) {
            throw new IllegalArgumentException("initiatingDeviceIdentifier cannot be null");
        } else if (timeRemaining == null) {
            throw new IllegalArgumentException("timeRemaining cannot be null");
        } else if (timestamp == null) {
            throw new IllegalArgumentException("timestamp cannot be null (use Optional.empty())");
        } else if (listOfCovNotifications == null) {
            throw new IllegalArgumentException("listOfCovNotifications cannot be null");
        }

        // The list is copied so that later changes to the caller's list cannot alter an already
        // built request.
        listOfCovNotifications = List.copyOf(listOfCovNotifications);
    }

    /**
     * returns an immutable list of values.
     *
     * @return the listOfCovNotifications
     */
    public List<CovNotification> listOfCovNotifications() {
        // Returns a fresh unmodifiable copy instead of the stored list, so callers cannot add to
        // or remove from the request's notifications.
        return List.copyOf(listOfCovNotifications);
    }

    /**
     * Writes tags 0, 1 and 2 in that order, then tag 3 only when a timestamp is present, then the
     * list. For an absent timestamp with two notifications, the output is the three primitive
     * fields, opening tag 4, both notifications, and closing tag 4.
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        subscriberProcessIdentifier.encode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG);
        initiatingDeviceIdentifier.encode(buffer, INITIATING_DEVICE_IDENTIFIER_TAG);
        timeRemaining.encode(buffer, TIME_REMAINING_TAG);
        timestamp.ifPresent(ts -> ts.encode(buffer, TIMESTAMP_TAG));

        // Opening and closing tag 4 are written even for an empty list, so an empty list encodes
        // as the two tags back to back.
        buffer.writeOpeningTag(LIST_OF_COV_NOTIFICATIONS_TAG);
        for (CovNotification notification : listOfCovNotifications) {
            notification.encode(buffer);
        }
        buffer.writeClosingTag(LIST_OF_COV_NOTIFICATIONS_TAG);
    }

    /**
     * @param buffer not null
     *
     * @return a new instance of {@link ConfirmedCovNotificationMultipleRequest}
     */
    public static ConfirmedCovNotificationMultipleRequest decode(final DecodeBuffer buffer) {
        // Required fields are read in fixed order. Each decode call is given the expected tag
        // number, and any mismatch is left to that method.
        final Unsigned32 subscriberProcessIdentifier = Unsigned32.decode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG);
        final ObjectIdentifier initiatingDeviceIdentifier = ObjectIdentifier.decode(buffer,
                INITIATING_DEVICE_IDENTIFIER_TAG);
        final UnsignedInteger timeRemaining = UnsignedInteger.decode(buffer, TIME_REMAINING_TAG);

        Optional<DateTime> timestamp = Optional.empty();

        // The timestamp is taken only when the next tag is context-specific with number 3.
        // Otherwise the peeked tag is left in place for the list reading below.
        final Tag maybeTimestamp = buffer.peekTag();
        if (maybeTimestamp.isContextSpecific() && maybeTimestamp.number() == TIMESTAMP_TAG) {
            timestamp = Optional.of(DateTime.decode(buffer, TIMESTAMP_TAG));
        }

        List<CovNotification> listOfCovNotifications = new ArrayList<>();
        // Consumes the opening tag of the list without checking its number. The loop then reads
        // notifications until a closing tag is peeked, and the read after the loop consumes that
        // closing tag. An opening tag followed directly by a closing tag yields an empty list.
        buffer.readTag();
        while (!buffer.peekTag().closing()) {
            listOfCovNotifications.add(CovNotification.decode(buffer));
        }
        buffer.readTag();

        // The constructor copies the working ArrayList into an unmodifiable list.
        return new ConfirmedCovNotificationMultipleRequest(subscriberProcessIdentifier, initiatingDeviceIdentifier,
                timeRemaining, timestamp, listOfCovNotifications);
    }

    /**
     * One monitored object and the property values reported for it, encoded as tag 0 followed by a
     * tag-1 bracketed list.
     */
    public record CovNotification(ObjectIdentifier monitoredObjectIdentifier, List<CovNotificationValue> listOfValues)
            implements Encodable {

        private static final int MONITORED_OBJECT_IDENTIFIER_TAG = 0;
        private static final int LIST_OF_VALUES_TAG = 1;

        /**
         * Rejects nulls and copies the values list for the same reasons as the outer record.
         */
        public CovNotification {
            if (monitoredObjectIdentifier == null) {
                throw new IllegalArgumentException("monitoredObjectIdentifier cannot be null");
            } else if (listOfValues == null) {
                throw new IllegalArgumentException("listOfValues cannot be null");
            }

            listOfValues = List.copyOf(listOfValues);
        }

        /**
         * returns an immutable list of values.
         *
         * @return the listOfValues
         */
        public List<CovNotificationValue> listOfValues() {
            // Hands out an unmodifiable copy so the notification's contents stay fixed.
            return List.copyOf(listOfValues);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            monitoredObjectIdentifier.encode(buffer, MONITORED_OBJECT_IDENTIFIER_TAG);

            // Brackets the values in opening and closing tag 1 even when the list is empty,
            // matching what decode expects.
            buffer.writeOpeningTag(LIST_OF_VALUES_TAG);
            for (CovNotificationValue value : listOfValues) {
                value.encode(buffer);
            }
            buffer.writeClosingTag(LIST_OF_VALUES_TAG);
        }

        /**
         * @param buffer not null
         *
         * @return a new instance of {@link CovNotification}
         */
        public static CovNotification decode(final DecodeBuffer buffer) {
            final ObjectIdentifier monitoredObjectIdentifier = ObjectIdentifier.decode(buffer,
                    MONITORED_OBJECT_IDENTIFIER_TAG);
            List<CovNotificationValue> listOfValues = new ArrayList<>();

            // Same bracketed-list pattern as the outer decode. The first read drops opening tag 1,
            // values are read until a closing tag is peeked, and the final read drops that closing
            // tag. This is the tag that would otherwise make the next entry decode fail.
            buffer.readTag();
            while (!buffer.peekTag().closing()) {
                listOfValues.add(CovNotificationValue.decode(buffer));
            }
            buffer.readTag();

            return new CovNotification(monitoredObjectIdentifier, listOfValues);
        }
    }

    /**
     * One property entry, with an optional array index and an optional change time. The value
     * itself is kept as an already-encoded value rather than a typed one.
     */
    public record CovNotificationValue(PropertyIdentifier propertyIdentifier,
                                       Optional<Integer> propertyArrayIndex, EncodedValue propertyValue,
                                       Optional<BacnetTime> timeOfChange) implements Encodable {

        private static final int PROPERTY_IDENTIFIER_TAG = 0;
        private static final int PROPERTY_ARRAY_INDEX_TAG = 1;
        private static final int PROPERTY_VALUE_TAG = 2;
        private static final int TIME_OF_CHANGE_TAG = 3;

        /**
         * Both optional components must be Optional instances, never null, because encode calls
         * ifPresent on them.
         */
        public CovNotificationValue {
            if (propertyIdentifier == null) {
                throw new IllegalArgumentException("propertyIdentifier cannot be null");
            } else if (propertyArrayIndex == null) {
                throw new IllegalArgumentException("propertyArrayIndex cannot be null (use Optional.empty())");
            } else if (propertyValue == null) {
                throw new IllegalArgumentException("propertyValue cannot be null");
            } else if (timeOfChange == null) {
                throw new IllegalArgumentException("timeOfChange cannot be null (use Optional.empty())");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
            // The int index is wrapped in an UnsignedInteger only when present, so an absent index
            // writes nothing between tags 0 and 2.
            propertyArrayIndex
                    .ifPresent(index -> new UnsignedInteger(index).encode(buffer, PROPERTY_ARRAY_INDEX_TAG));

            propertyValue.encode(buffer, PROPERTY_VALUE_TAG);

            timeOfChange.ifPresent(t -> t.encode(buffer, TIME_OF_CHANGE_TAG));
        }

        /**
         * @param buffer not null
         *
         * @return a new instance of {@link CovNotificationValue}
         */
        public static CovNotificationValue decode(final DecodeBuffer buffer) {
            final PropertyIdentifier propertyIdentifier
                    = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);

            Optional<Integer> propertyArrayIndex = Optional.empty();

            {
                // The index is taken only for a primitive context tag numbered 1. When the next
                // tag is the property value's tag 2, the index stays empty and nothing is
                // consumed.
                final Tag tag = buffer.peekTag();
                if (tag.isPrimitive() && tag.isContextSpecific() && tag.number() == PROPERTY_ARRAY_INDEX_TAG) {
                    propertyArrayIndex = Optional.of((int) UnsignedInteger.decode(buffer,
                            PROPERTY_ARRAY_INDEX_TAG).value()
                    );
                }
            }

            final EncodedValue propertyValue = EncodedValue.decode(buffer, PROPERTY_VALUE_TAG);

            Optional<BacnetTime> timeOfChange = Optional.empty();

            // Peeks only while bytes remain, so an entry that ends the buffer gets an empty change
            // time. Inside a notification list, the next tag is either the next entry's tag 0 or
            // the list's closing tag 1. Neither is 3, so the time stays empty and that tag is left
            // for the caller.
            if (buffer.hasRemaining()) {
                final Tag tag = buffer.peekTag();
                if (tag.isContextSpecific() && tag.number() == TIME_OF_CHANGE_TAG) {
                    timeOfChange = Optional.of(BacnetTime.decode(buffer, TIME_OF_CHANGE_TAG));
                }
            }

            return new CovNotificationValue(propertyIdentifier, propertyArrayIndex, propertyValue, timeOfChange);
        }
    }
}
