/*
 * Holds a change-of-value notification and converts it to and from its tagged BACnet form. The
 * compact constructor rejects null identifiers and a null value list, and keeps an unmodifiable
 * copy of the list. encode writes the fields in tag order 0 to 4, with the property values placed
 * between an opening and a closing tag 4. decode reads them back in that same order, so any change
 * to the field order must be made in both methods.
 */
package io.raldenia.edge.bacnet.service;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;

/**
 * CovNotification ::= SEQUENCE {
 *     subscriber-process-identifier       [0] Unsigned32,
 *     initiating-device-identifier        [1] BACnetObjectIdentifier,
 *     monitored-object-identifier         [2] BACnetObjectIdentifier,
 *     time-remaining                      [3] Unsigned,
 *     list-of-values                      [4] SEQUENCE OF BACnetPropertyValue
 * }
 */
public record CovNotification(
        int subscriberProcessIdentifier,
        ObjectIdentifier initiatingDeviceIdentifier,
        ObjectIdentifier monitoredObjectIdentifier,
        int timeRemaining,
        List<PropertyValue> listOfValues
) implements Encodable {
    private static final int SUBSCRIBER_PROCESS_IDENTIFIER_TAG = 0;
    private static final int INITIATING_DEVICE_IDENTIFIER_TAG = 1;
    private static final int MONITORED_OBJECT_IDENTIFIER_TAG = 2;
    private static final int TIME_REMAINING_TAG = 3;
    private static final int LIST_OF_VALUES_TAG = 4;

    /**
     * The two int fields need no null check; only the object fields are validated here.
     */
    public CovNotification {
        if (initiatingDeviceIdentifier == null) {
            throw new IllegalArgumentException("CovNotification initiatingDeviceIdentifier cannot be null");
        }

        if (monitoredObjectIdentifier == null) {
            throw new IllegalArgumentException("CovNotification monitoredObjectIdentifier cannot be null");
        }

        if (listOfValues == null) {
            throw new IllegalArgumentException("CovNotification listOfValues cannot be null");
        }
        // List.copyOf detaches the record from the caller's list, and it throws
        // NullPointerException if any element is null.
        listOfValues = List.copyOf(listOfValues);
    }

    /**
     * Callers get an unmodifiable list, so they cannot change the values held by the record.
     */
    public List<PropertyValue> listOfValues() {
        return List.copyOf(listOfValues);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        new UnsignedInteger(subscriberProcessIdentifier).encode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG);
        initiatingDeviceIdentifier.encode(buffer, INITIATING_DEVICE_IDENTIFIER_TAG);
        monitoredObjectIdentifier.encode(buffer, MONITORED_OBJECT_IDENTIFIER_TAG);
        new UnsignedInteger(timeRemaining).encode(buffer, TIME_REMAINING_TAG);
        // The property values carry no tags of their own, so the opening and closing tag 4 mark
        // where the list starts and ends; a list of any length, including zero, encodes this way.
        buffer.writeOpeningTag(LIST_OF_VALUES_TAG);
        for (var value : listOfValues) {
            value.encode(buffer);
        }
        buffer.writeClosingTag(LIST_OF_VALUES_TAG);
    }

    public static CovNotification decode(final DecodeBuffer buffer) {
        var subscriberProcessIdentifier = (int) UnsignedInteger.decode(buffer, SUBSCRIBER_PROCESS_IDENTIFIER_TAG).value();
        var initiatingDeviceIdentifier = ObjectIdentifier.decode(buffer, INITIATING_DEVICE_IDENTIFIER_TAG);
        var monitoredObjectIdentifier = ObjectIdentifier.decode(buffer, MONITORED_OBJECT_IDENTIFIER_TAG);
        var timeRemaining = (int) UnsignedInteger.decode(buffer, TIME_REMAINING_TAG).value();
        var listOfValues = new ArrayList<PropertyValue>();
        // Steps past the opening tag of the list. The loop then decodes PropertyValue entries
        // until the next tag is a closing tag, so an empty list yields no entries.
        buffer.readTag();
        while (!buffer.peekTag().closing()) {
            listOfValues.add(PropertyValue.decode(buffer));
        }
        // Consumes the closing tag of the list, which the loop only peeked at.
        buffer.readTag();
        return new CovNotification(
                subscriberProcessIdentifier,
                initiatingDeviceIdentifier,
                monitoredObjectIdentifier,
                timeRemaining,
                listOfValues
        );
    }
}
