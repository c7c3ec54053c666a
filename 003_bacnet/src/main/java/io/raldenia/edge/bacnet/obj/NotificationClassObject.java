/*
 * Holds the notification class number, three transition priorities, the ack-required bits and the
 * recipient list. All four are readable properties and can be replaced by whole writes. The
 * remaining mandatory properties return fixed constants. A whole write decodes its entire payload
 * before changing any state, so a count mismatch or a parse error leaves the old values in place.
 * writeArrayElement handles one-based element writes to the priority and recipient arrays. None of
 * the fields is volatile or synchronized.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.Destination;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;

/**
 * Default-database representation of a {@code NOTIFICATION_CLASS} object.
 *
 * <p>The implementation exposes the mandatory properties as readable values and keeps only
 * the configuration properties mutable.
 */
public final class NotificationClassObject extends BacnetObject {

    private static final int STATUS_FLAGS_LENGTH = 4;
    /**
     * The three priorities are ordered TO-OFFNORMAL, TO-FAULT, then TO-NORMAL, as the constructor
     * documentation states.
     */
    private static final int PRIORITY_COUNT = 3;

    private long notificationClass;
    /**
     * The object owns this array: values are copied in at construction and cloned on every read.
     */
    private final long[] priority = new long[PRIORITY_COUNT];
    private EventTransitionBits ackRequired = new EventTransitionBits(false, false, false);
    /**
     * The recipient list is changed in place by whole writes and by element writes.
     */
    private final List<Destination> recipientList = new ArrayList<>();

    /**
     * Creates a notification class object.
     *
     * @param instanceNumber the object instance number.
     * @param objectName the object name.
     * @param notificationClass the notification class value.
     * @param priority the TO-OFFNORMAL, TO-FAULT, and TO-NORMAL priorities.
     * @param ackRequired the acknowledgment-required transitions.
     * @param initialRecipients the initial recipient list.
     */
    public NotificationClassObject(
            final int instanceNumber,
            final String objectName,
            final long notificationClass,
            final long[] priority,
            final EventTransitionBits ackRequired,
            final List<Destination> initialRecipients) {
        super(new ObjectIdentifier(ObjectType.NOTIFICATION_CLASS.number(), instanceNumber), objectName);
        // Any array whose length is not three is rejected before a field is set.
        if (priority.length != PRIORITY_COUNT) {
            throw new IllegalArgumentException("Priority must have exactly " + PRIORITY_COUNT + " elements");
        }
        this.notificationClass = notificationClass;
        // Copying the array means that later changes to the caller's array do not reach this
        // object.
        System.arraycopy(priority, 0, this.priority, 0, PRIORITY_COUNT);
        this.ackRequired = ackRequired;
        recipientList.addAll(initialRecipients);

        registerProperty(PropertyIdentifier.NOTIFICATION_CLASS, () -> new UnsignedInteger(this.notificationClass));
        registerListProperty(PropertyIdentifier.PRIORITY, this::priorityValues);
        registerProperty(PropertyIdentifier.ACK_REQUIRED, () -> this.ackRequired);
        // Each read returns a fresh ArrayList, so a holder of the result does not see later edits.
        registerListProperty(PropertyIdentifier.RECIPIENT_LIST, () -> new ArrayList<>(recipientList));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        // These properties are constants with no write handlers: event state NORMAL, in service,
        // no fault, every transition enabled, and notify type ALARM.
        registerProperty(PropertyIdentifier.EVENT_STATE, () -> EventState.NORMAL);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(false));
        registerProperty(PropertyIdentifier.RELIABILITY, () -> Reliability.NO_FAULT_DETECTED);
        registerProperty(PropertyIdentifier.EVENT_ENABLE, () -> new EventTransitionBits(true, true, true));
        registerProperty(PropertyIdentifier.NOTIFY_TYPE, () -> NotifyType.ALARM);

        registerWritableProperty(
                PropertyIdentifier.NOTIFICATION_CLASS,
                value -> this.notificationClass = UnsignedInteger.decode(DecodeBuffer.wrap(value)).value());
        registerWritableProperty(PropertyIdentifier.PRIORITY, this::writePriority);
        registerWritableProperty(
                PropertyIdentifier.ACK_REQUIRED,
                value -> this.ackRequired = EventTransitionBits.decode(DecodeBuffer.wrap(value)));
        registerWritableProperty(PropertyIdentifier.RECIPIENT_LIST, this::writeRecipientList);
    }

    /**
     * Creates a notification class object with simple defaults.
     *
     * @param instanceNumber the object instance number.
     * @param objectName the object name.
     */
    public NotificationClassObject(final int instanceNumber, final String objectName) {
        // The defaults use the instance number as the class number, the same priority for all
        // three transitions, no acknowledgments and no recipients.
        this(
                instanceNumber,
                objectName,
                instanceNumber,
                new long[] {0x10L, 0x10L, 0x10L},
                new EventTransitionBits(false, false, false),
                List.of());
    }

    /**
     * Returns the notification class value.
     *
     * @return the notification class value.
     */
    @Override
    public long notificationClass() {
        return notificationClass;
    }

    /**
     * Returns a copy of the priority values.
     *
     * @return the priority values.
     */
    public long[] priority() {
        // A clone is returned so that callers cannot change the stored priorities.
        return priority.clone();
    }

    /**
     * Returns the acknowledgment-required transitions.
     *
     * @return the acknowledgment-required transitions.
     */
    public EventTransitionBits ackRequired() {
        return ackRequired;
    }

    /**
     * Returns a copy of the recipient list.
     *
     * @return the recipient list.
     */
    public List<Destination> recipientList() {
        return List.copyOf(recipientList);
    }

    private List<Encodable> priorityValues() {
        final List<Encodable> values = new ArrayList<>(PRIORITY_COUNT);
        for (final long value : priority) {
            values.add(new UnsignedInteger(value));
        }
        return values;
    }

    private void writePriority(final byte[] value) throws ServiceException {
        try {
            final List<UnsignedInteger> values = new ArrayList<>();
            final DecodeBuffer buffer = DecodeBuffer.wrap(value);
            // Values are read until the buffer is empty; two or four values fail the count check,
            // which runs before any assignment, so the priorities stay unchanged.
            while (buffer.hasRemaining()) {
                values.add(UnsignedInteger.decode(buffer));
            }
            if (values.size() != PRIORITY_COUNT) {
                throw new ServiceException(
                        ErrorClass.PROPERTY,
                        ErrorCode.OTHER,
                        "Priority array must contain exactly " + PRIORITY_COUNT + " values");
            }
            for (int i = 0; i < PRIORITY_COUNT; i++) {
                priority[i] = values.get(i).value();
            }
        } catch (BacnetParseException e) {
            // Parse failures are reported as PROPERTY/OTHER, with the parser's message kept.
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private void writeRecipientList(final byte[] value) throws ServiceException {
        try {
            final List<Destination> destinations = new ArrayList<>();
            final DecodeBuffer buffer = DecodeBuffer.wrap(value);
            // Every destination is decoded before the list is cleared, so a parse failure keeps
            // the old recipients, while an empty payload clears them.
            while (buffer.hasRemaining()) {
                destinations.add(Destination.decode(buffer));
            }
            recipientList.clear();
            recipientList.addAll(destinations);
        } catch (BacnetParseException e) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    @Override
    protected void writeArrayElement(
            final PropertyIdentifier propertyIdentifier,
            final int arrayIndex,
            final byte[] value) throws ServiceException {
        try {
            if (propertyIdentifier == PropertyIdentifier.PRIORITY) {
                // Indexes are one-based, and index 0 is rejected here rather than read as the
                // length; for example, index 2 sets priority[1], the TO-FAULT priority.
                if (arrayIndex < 1 || arrayIndex > PRIORITY_COUNT) {
                    throw new ServiceException(
                            ErrorClass.PROPERTY,
                            ErrorCode.INVALID_ARRAY_INDEX,
                            "Priority index " + arrayIndex + " is out of range 1.." + PRIORITY_COUNT);
                }
                priority[arrayIndex - 1] = UnsignedInteger.decode(DecodeBuffer.wrap(value)).value();
            } else if (propertyIdentifier == PropertyIdentifier.RECIPIENT_LIST) {
                // The valid range follows the current list size, so an element write can replace
                // an entry but never append one.
                if (arrayIndex < 1 || arrayIndex > recipientList.size()) {
                    throw new ServiceException(
                            ErrorClass.PROPERTY,
                            ErrorCode.INVALID_ARRAY_INDEX,
                            "Recipient list index " + arrayIndex + " is out of range 1.." + recipientList.size());
                }
                recipientList.set(arrayIndex - 1, Destination.decode(DecodeBuffer.wrap(value)));
            } else {
                // Any other property is handled by the base class.
                super.writeArrayElement(propertyIdentifier, arrayIndex, value);
            }
        } catch (BacnetParseException e) {
            // Only parse errors are translated here; a ServiceException from the index checks
            // propagates unchanged.
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private BitString statusFlags() {
        // All four status bits are always false.
        return new BitString(new boolean[STATUS_FLAGS_LENGTH]);
    }
}
