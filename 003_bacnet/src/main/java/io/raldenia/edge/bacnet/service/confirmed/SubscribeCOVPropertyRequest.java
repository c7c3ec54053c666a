/*
 * Holds a single-property change-of-value subscription using plain Java values (int, Boolean,
 * Integer, Float) and converts them to the BACnet wrapper types only while encoding or decoding.
 * encode writes tags 0 through 5 in numeric order and skips absent optionals. decode reads the two
 * leading required fields in a fixed order, then consumes the remaining context tags in a loop
 * that accepts tags 2 to 5 in any order. That loop stops at the first non-context tag or unknown
 * number. The monitored property is required in both directions: the constructor rejects null, and
 * decode throws when tag 4 never appears.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * BACnet SubscribeCOVProperty-Request (confirmed service).
 *
 * <p>Fields: subscriberProcessIdentifier {@code [0]}, monitoredObjectIdentifier
 * {@code [1]}, optional issueConfirmedNotifications {@code [2]}, optional
 * lifetime {@code [3]}, monitoredPropertyIdentifier {@code [4]}, and optional
 * covIncrement {@code [5]}.
 */
public record SubscribeCOVPropertyRequest(
    int subscriberProcessIdentifier,
    ObjectIdentifier monitoredObjectIdentifier,
    Optional<Boolean> issueConfirmedNotifications,
    Optional<Integer> lifetime,
    PropertyIdentifier monitoredPropertyIdentifier,
    Optional<Float> covIncrement
) implements Encodable {

    /**
     * Tag numbers used by both encode and the decode loop's dispatch.
     */
    private static final int SUBSCRIBER_PROCESS_IDENTIFIER_TAG = 0;
    private static final int MONITORED_OBJECT_IDENTIFIER_TAG = 1;
    private static final int ISSUE_CONFIRMED_NOTIFICATIONS_TAG = 2;
    private static final int LIFETIME_TAG = 3;
    private static final int MONITORED_PROPERTY_IDENTIFIER_TAG = 4;
    private static final int COV_INCREMENT_TAG = 5;

    /**
     * subscriberProcessIdentifier is a primitive int and cannot be null; the other five components
     * must be non-null.
     */
    public SubscribeCOVPropertyRequest {
        if (monitoredObjectIdentifier == null) {
            throw new IllegalArgumentException("SubscribeCOVPropertyRequest monitoredObjectIdentifier cannot be null");
        }
        if (issueConfirmedNotifications == null) {
            throw new IllegalArgumentException("SubscribeCOVPropertyRequest issueConfirmedNotifications cannot be null");
        }
        if (lifetime == null) {
            throw new IllegalArgumentException("SubscribeCOVPropertyRequest lifetime cannot be null");
        }
        if (monitoredPropertyIdentifier == null) {
            throw new IllegalArgumentException("SubscribeCOVPropertyRequest monitoredPropertyIdentifier cannot be null");
        }
        if (covIncrement == null) {
            throw new IllegalArgumentException("SubscribeCOVPropertyRequest covIncrement cannot be null");
        }
    }

    /**
     * Convenience constructor — contextTag 2/3/5 omitted.
     */
    public SubscribeCOVPropertyRequest(
            final int subscriberProcessIdentifier,
            final ObjectIdentifier monitoredObjectIdentifier,
            final PropertyIdentifier monitoredPropertyIdentifier) {
        // Fills tags 2, 3 and 5 with Optional.empty(), so encode writes only tags 0, 1 and 4.
        this(subscriberProcessIdentifier, monitoredObjectIdentifier,
             Optional.empty(), Optional.empty(), monitoredPropertyIdentifier, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The int becomes an UnsignedInteger only at encode time; decode narrows it back with a
        // cast.
        new UnsignedInteger(subscriberProcessIdentifier).encode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG);
        monitoredObjectIdentifier.encode(buffer, MONITORED_OBJECT_IDENTIFIER_TAG);
        // Each present optional is wrapped in its BACnet type just before it is written, keeping
        // the numeric tag order 2, 3, 4, 5.
        issueConfirmedNotifications.ifPresent(v -> new BacnetBoolean(v).encode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG));
        lifetime.ifPresent(v -> new UnsignedInteger(v).encode(buffer, LIFETIME_TAG));
        monitoredPropertyIdentifier.encode(buffer, MONITORED_PROPERTY_IDENTIFIER_TAG);
        covIncrement.ifPresent(v -> new Real(v).encode(buffer, COV_INCREMENT_TAG));
    }

    /** Decode a SubscribeCOVProperty-Request APDU from {@code buffer}. */
    public static SubscribeCOVPropertyRequest decode(final DecodeBuffer buffer) {
        final int subscriberProcessIdentifier =
            (int) UnsignedInteger.decode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG).value();

        final ObjectIdentifier monitoredObjectIdentifier =
            ObjectIdentifier.decode(buffer, MONITORED_OBJECT_IDENTIFIER_TAG);

        // Optional tags — presence is decided by the tag number of the next tag.
        Optional<Boolean> issueConfirmedNotifications = Optional.empty();
        Optional<Integer> lifetime = Optional.empty();
        Optional<Float> covIncrement = Optional.empty();
        // Stays null until tag 4 is seen, so the check after the loop can tell whether the
        // required field arrived.
        PropertyIdentifier monitoredPropertyIdentifier = null;

        // Tags are dispatched by number rather than position, so optional fields are accepted in
        // any order, and a repeated number replaces the earlier value. For example, input with tag
        // 4 then tag 2 sets the property first and then issueConfirmedNotifications, and gives the
        // same result as tag 2 then tag 4.
        while (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            // An application tag ends the loop and stays in the buffer unread.
            if (!next.isContextSpecific()) break;
            if (next.number() == ISSUE_CONFIRMED_NOTIFICATIONS_TAG) {
                issueConfirmedNotifications = Optional.of(
                    BacnetBoolean.decode(buffer, ISSUE_CONFIRMED_NOTIFICATIONS_TAG).value());
            } else if (next.number() == LIFETIME_TAG) {
                lifetime = Optional.of(
                    (int) UnsignedInteger.decode(buffer, LIFETIME_TAG).value());
            } else if (next.number() == MONITORED_PROPERTY_IDENTIFIER_TAG) {
                monitoredPropertyIdentifier = PropertyIdentifier.decode(buffer, MONITORED_PROPERTY_IDENTIFIER_TAG);
            } else if (next.number() == COV_INCREMENT_TAG) {
                covIncrement = Optional.of(
                    Real.decode(buffer, COV_INCREMENT_TAG).value());
            } else {
                // An unrecognized context tag number, such as 0, 1 or 6, also ends the loop
                // without being consumed.
                break;
            }
        }

        // Without tag 4 the request cannot be built, so decode fails here with
        // IllegalArgumentException.
        if (monitoredPropertyIdentifier == null) {
            throw new IllegalArgumentException(
                "SubscribeCOVPropertyRequest missing monitoredPropertyIdentifier");
        }

        return new SubscribeCOVPropertyRequest(
            subscriberProcessIdentifier,
            monitoredObjectIdentifier,
            issueConfirmedNotifications,
            lifetime,
            monitoredPropertyIdentifier,
            covIncrement
        );
    }
}
