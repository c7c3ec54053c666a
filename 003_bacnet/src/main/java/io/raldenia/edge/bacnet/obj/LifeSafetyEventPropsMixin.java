/*
 * Holds event-reporting state for a BacnetObject and attaches it by registering a read supplier
 * and a write handler on that object for each event property. The constructor does all the work:
 * it builds a fixed set of event time stamps, registers readers for every field, and registers
 * writers for all of them except the time stamps. The registered lambdas capture this instance, so
 * its fields keep their state for as long as the object holds those lambdas, even if the caller
 * discards the mixin reference. Two package-level accessors expose the notification class and the
 * notify type.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.EventTimeStamps;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.TimeStamp;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyState;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;

final class LifeSafetyEventPropsMixin {
    /**
     * Unsigned values are kept as long, the type UnsignedInteger.value() yields in the writers;
     * they start at zero.
     */
    private volatile long notificationClass;
    private volatile long timeDelay;
    private volatile long timeDelayNormal;
    /**
     * Defaults are detection on, all three transition bits acknowledged and enabled, and notify
     * type ALARM.
     */
    private volatile boolean eventDetectionEnable = true;
    private volatile EventTransitionBits ackedTransitions = new EventTransitionBits(true, true, true);
    private volatile EventTransitionBits eventEnable = new EventTransitionBits(true, true, true);
    private volatile NotifyType notifyType = NotifyType.ALARM;
    /**
     * Three empty strings by default, the same count as the entries in the event time-stamp list.
     */
    private volatile List<CharacterString> eventMessageTexts = List.of(
            new CharacterString(""), new CharacterString(""), new CharacterString(""));
    /**
     * The value lists start empty, so list reads return empty lists until a writer stores decoded
     * values.
     */
    private volatile List<LifeSafetyState> alarmValues = List.of();
    private volatile List<LifeSafetyState> faultValues = List.of();
    private volatile List<LifeSafetyState> lifeSafetyAlarmValues = List.of();

    LifeSafetyEventPropsMixin(final BacnetObject object) {
        // A time with every field 255 stands for an unspecified timestamp
        var unusedTimeStamp = new TimeStamp.TimeStampTime(new BacnetTime(255, 255, 255, 255));
        // One placeholder stamp fills all three slots, and the record is built once per mixin.
        var eventTimeStamps = new EventTimeStamps(unusedTimeStamp, unusedTimeStamp, unusedTimeStamp);
        object.registerProperty(PropertyIdentifier.ACKED_TRANSITIONS, () -> ackedTransitions);
        object.registerProperty(PropertyIdentifier.EVENT_ENABLE, () -> eventEnable);
        // Reads always return these three placeholder stamps in the order to-off-normal, to-fault,
        // to-normal.
        object.registerListProperty(PropertyIdentifier.EVENT_TIME_STAMPS, () -> List.of(
                eventTimeStamps.toOffNormal(),
                eventTimeStamps.toFault(),
                eventTimeStamps.toNormal()));
        // Primitive fields are wrapped in a new UnsignedInteger or BacnetBoolean on each read, so
        // the reply reflects the field at request time.
        object.registerProperty(PropertyIdentifier.NOTIFICATION_CLASS, () -> new UnsignedInteger(notificationClass));
        object.registerProperty(PropertyIdentifier.NOTIFY_TYPE, () -> notifyType);
        object.registerProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE, () -> new BacnetBoolean(eventDetectionEnable));
        object.registerProperty(PropertyIdentifier.TIME_DELAY, () -> new UnsignedInteger(timeDelay));
        object.registerProperty(PropertyIdentifier.TIME_DELAY_NORMAL, () -> new UnsignedInteger(timeDelayNormal));
        // Each list field is cast element by element into a new Encodable-typed list on every
        // read.
        object.registerListProperty(PropertyIdentifier.EVENT_MESSAGE_TEXTS,
                () -> eventMessageTexts.stream().map(Encodable.class::cast).toList());
        object.registerListProperty(PropertyIdentifier.ALARM_VALUES,
                () -> alarmValues.stream().map(Encodable.class::cast).toList());
        object.registerListProperty(PropertyIdentifier.FAULT_VALUES,
                () -> faultValues.stream().map(Encodable.class::cast).toList());
        object.registerListProperty(PropertyIdentifier.LIFE_SAFETY_ALARM_VALUES,
                () -> lifeSafetyAlarmValues.stream().map(Encodable.class::cast).toList());

        // Each writer decodes one value, or every value for lists, from the raw bytes and replaces
        // the field whole; a decoder exception leaves the old value in place.
        object.registerWritableProperty(PropertyIdentifier.ACKED_TRANSITIONS, valueBytes ->
                ackedTransitions = BacnetObject.decodeSingleValue(valueBytes, EventTransitionBits::decode));
        object.registerWritableProperty(PropertyIdentifier.EVENT_ENABLE, valueBytes ->
                eventEnable = BacnetObject.decodeSingleValue(valueBytes, EventTransitionBits::decode));
        object.registerWritableProperty(PropertyIdentifier.NOTIFICATION_CLASS, valueBytes ->
                notificationClass = BacnetObject.decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
        object.registerWritableProperty(PropertyIdentifier.NOTIFY_TYPE, valueBytes ->
                notifyType = BacnetObject.decodeSingleValue(valueBytes, NotifyType::decode));
        object.registerWritableProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE, valueBytes ->
                eventDetectionEnable = BacnetObject.decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
        object.registerWritableProperty(PropertyIdentifier.TIME_DELAY, valueBytes ->
                timeDelay = BacnetObject.decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
        object.registerWritableProperty(PropertyIdentifier.TIME_DELAY_NORMAL, valueBytes ->
                timeDelayNormal = BacnetObject.decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
        // A write replaces the entire list, so writing two texts leaves two entries, not three
        // with one changed.
        object.registerWritableProperty(PropertyIdentifier.EVENT_MESSAGE_TEXTS, valueBytes ->
                eventMessageTexts = BacnetObject.decodeListOf(valueBytes, CharacterString::decode));
        object.registerWritableProperty(PropertyIdentifier.ALARM_VALUES, valueBytes ->
                alarmValues = BacnetObject.decodeListOf(valueBytes, LifeSafetyState::decode));
        object.registerWritableProperty(PropertyIdentifier.FAULT_VALUES, valueBytes ->
                faultValues = BacnetObject.decodeListOf(valueBytes, LifeSafetyState::decode));
        object.registerWritableProperty(PropertyIdentifier.LIFE_SAFETY_ALARM_VALUES, valueBytes ->
                lifeSafetyAlarmValues = BacnetObject.decodeListOf(valueBytes, LifeSafetyState::decode));
    }

    /**
     * Returns the latest value stored by the NOTIFICATION_CLASS writer, or zero if none has been
     * written.
     */
    long notificationClass() {
        return notificationClass;
    }

    /**
     * Returns the latest value stored by the NOTIFY_TYPE writer, or ALARM if none has been
     * written.
     */
    NotifyType notifyType() {
        return notifyType;
    }
}
