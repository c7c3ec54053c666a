/*
 * Models the parameter block of an event notification as a sealed family of records, one per event
 * type plus a raw catch-all, each written as an opening context tag whose number names the event
 * type, a sequence of context-tagged fields numbered from 0, and a matching closing tag. Encoding
 * goes through each record's encode, which passes the context number to each field type so the
 * field writes its own tag. Decoding enters through the static decode, which peeks at the outer
 * tag without consuming it and picks a private decoder by its number. That decoder consumes the
 * opening tag, reads the fields in the order encode writes them, and requires the closing tag. Tag
 * numbers with no dedicated record are kept as raw bytes in Unknown so they can be written back
 * unchanged.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyMode;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyOperation;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyState;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetDouble;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Encoding of the notification parameters carried by an event notification. Each variant is wrapped in
 * an opening and closing context tag identifying the event type.
 *
 */
public sealed interface NotificationParameters extends Encodable
        permits NotificationParameters.ChangeOfBitstring,
        NotificationParameters.ChangeOfState, NotificationParameters.ChangeOfValue,
        NotificationParameters.CommandFailure, NotificationParameters.FloatingLimit,
        NotificationParameters.OutOfRange, NotificationParameters.ComplexEventType, NotificationParameters.ChangeOfLifeSafety, NotificationParameters.Extended,
        NotificationParameters.BufferReady,
        NotificationParameters.UnsignedRange, NotificationParameters.UnsignedOutOfRange, NotificationParameters.DoubleOutOfRangeNotif,
        NotificationParameters.SignedOutOfRangeNotif,
        NotificationParameters.ChangeOfCharacterString,
        NotificationParameters.ChangeOfStatusFlags, NotificationParameters.ChangeOfReliability, NotificationParameters.None,
        NotificationParameters.ChangeOfDiscreteValue, NotificationParameters.ChangeOfTimerNotif, NotificationParameters.AccessEventNotif, NotificationParameters.Unknown {

    /**
     * Outer context tag numbers, one per event type; decode switches on these values and each
     * encode writes the same number on both its opening and closing tag, so encoding and decoding
     * stay paired. Values must stay distinct, since a switch with duplicate case constants does
     * not compile.
     */
    int CHANGE_OF_BITSTRING_TAG = 0;
    int CHANGE_OF_STATE_TAG = 1;
    int CHANGE_OF_VALUE_TAG = 2;
    int COMMAND_FAILURE_TAG = 3;
    int FLOATING_LIMIT_TAG = 4;
    int OUT_OF_RANGE_TAG = 5;
    int COMPLEX_EVENT_TYPE_TAG = 6;
    int CHANGE_OF_LIFE_SAFETY_TAG = 8;
    int EXTENDED_TAG = 9;
    int BUFFER_READY_TAG = 10;
    int UNSIGNED_RANGE_TAG = 11;
    int DOUBLE_OUT_OF_RANGE_NOTIF_TAG = 14;
    int SIGNED_OUT_OF_RANGE_NOTIF_TAG = 15;
    int UNSIGNED_OUT_OF_RANGE_TAG = 16;
    int CHANGE_OF_CHARACTER_STRING_TAG = 17;
    int CHANGE_OF_STATUS_FLAGS_TAG = 18;
    int CHANGE_OF_RELIABILITY_TAG = 19;
    int NONE_TAG = 20;
    int CHANGE_OF_DISCRETE_VALUE_TAG = 21;
    int CHANGE_OF_TIMER_NOTIF_TAG = 22;
    /**
     * Declared after the others but numerically between 11 and 14; the position in this list has
     * no effect, only the value is matched.
     */
    int ACCESS_EVENT_TAG = 13;

    /**
     * Notification parameters for the CHANGE_OF_BITSTRING event type.
     */
    record ChangeOfBitstring(BitString referencedBitstring, BitString statusFlags)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Fields go in context order 0 then 1, and decodeChangeOfBitstring reads them in the
            // same order, so reordering these calls without mirroring the change there breaks
            // round-tripping.
            buffer.writeOpeningTag(CHANGE_OF_BITSTRING_TAG);
            referencedBitstring.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            buffer.writeClosingTag(CHANGE_OF_BITSTRING_TAG);
        }
    }

    /**
     * Notification parameters for the CHANGE_OF_STATE event type.
     */
    record ChangeOfState(PropertyState newState, BitString statusFlags)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_STATE_TAG);
            // PropertyState receives the context number itself, so whatever inner structure it
            // writes sits under context 0.
            newState.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            buffer.writeClosingTag(CHANGE_OF_STATE_TAG);
        }
    }

    /**
     * Notification parameters for the CHANGE_OF_VALUE event type.
     */
    record ChangeOfValue(ApplicationValue newValue, BitString statusFlags)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_VALUE_TAG);
            // The application value is written under context 0; decodeChangeOfValue reads it back
            // with ApplicationValue.decode(buffer, 0).
            newValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            buffer.writeClosingTag(CHANGE_OF_VALUE_TAG);
        }
    }

    /**
     * Notification parameters for the COMMAND_FAILURE event type.
     */
    record CommandFailure(ApplicationValue commandValue, BitString statusFlags, ApplicationValue feedbackValue)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(COMMAND_FAILURE_TAG);
            // Fields are numbered 0, 1, 2 in the order command, status flags, feedback; both
            // values use the same context-tagged form as ChangeOfValue.
            commandValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            feedbackValue.encode(buffer, 2);
            buffer.writeClosingTag(COMMAND_FAILURE_TAG);
        }
    }

    /**
     * Notification parameters for the FLOATING_LIMIT event type.
     */
    record FloatingLimit(Real referenceValue, BitString statusFlags, Real setpointValue,
                         Real errorLimit)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Four fields in context order 0 to 3, all Real except the status flags at 1.
            buffer.writeOpeningTag(FLOATING_LIMIT_TAG);
            referenceValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            setpointValue.encode(buffer, 2);
            errorLimit.encode(buffer, 3);
            buffer.writeClosingTag(FLOATING_LIMIT_TAG);
        }
    }

    /**
     * Notification parameters for the OUT_OF_RANGE event type.
     */
    record OutOfRange(Real exceedingValue, BitString statusFlags, Real deadband,
                      Real exceededLimit)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Same shape as FloatingLimit under a different outer tag: three Real values around
            // status flags at context 1.
            buffer.writeOpeningTag(OUT_OF_RANGE_TAG);
            exceedingValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            deadband.encode(buffer, 2);
            exceededLimit.encode(buffer, 3);
            buffer.writeClosingTag(OUT_OF_RANGE_TAG);
        }
    }

    /**
     * Property values for the complex event type, nested one level deeper than the other variants,
     * inside an inner bracket with context 0.
     */
    record ComplexEventType(List<PropertyValue> propertyValues) implements NotificationParameters {

        /**
         * List.copyOf makes the stored list unmodifiable and throws NullPointerException for a
         * null list or any null element, so later changes to the caller's list do not alter what
         * gets encoded.
         */
        public ComplexEventType {
            propertyValues = List.copyOf(propertyValues);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // The literal 6 equals COMPLEX_EVENT_TYPE_TAG; the pair 6 then 0 must match the two
            // requireOpeningTag calls in decodeComplexEventType, and the closings below run in
            // reverse order.
            buffer.writeOpeningTag(6);
            buffer.writeOpeningTag(0);
            // Each property value encodes itself without a context number passed in; an empty list
            // still produces the inner opening and closing tag 0 with nothing between them.
            for (PropertyValue propertyValue : propertyValues) {
                propertyValue.encode(buffer);
            }
            buffer.writeClosingTag(0);
            buffer.writeClosingTag(6);
        }
    }

    /**
     * Holds three enum values that are written as Enumerated numbers rather than through their own
     * types.
     */
    record ChangeOfLifeSafety(LifeSafetyState newState, LifeSafetyMode newMode, BitString statusFlags,
                              LifeSafetyOperation operationExpected) implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_LIFE_SAFETY_TAG);
            // Each enum is converted to its number and wrapped as an Enumerated so it is written
            // as a context-tagged enumeration; status flags sit at 2, between the mode at 1 and
            // the expected operation at 3.
            new Enumerated(newState.number()).encode(buffer, 0);
            new Enumerated(newMode.number()).encode(buffer, 1);
            statusFlags.encode(buffer, 2);
            new Enumerated(operationExpected.number()).encode(buffer, 3);
            buffer.writeClosingTag(CHANGE_OF_LIFE_SAFETY_TAG);
        }
    }

    /**
     * Vendor-specific event data: vendor id at 0, event type at 1, and a list of application
     * values inside bracket 2.
     */
    record Extended(UnsignedInteger vendorId, UnsignedInteger extendedEventType,
                    List<ApplicationValue> parameters) implements NotificationParameters {

        /**
         * Same copy as in ComplexEventType: the parameter list becomes unmodifiable and null-free.
         */
        public Extended {
            parameters = List.copyOf(parameters);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(EXTENDED_TAG);
            vendorId.encode(buffer, 0);
            extendedEventType.encode(buffer, 1);
            // The parameters get their own bracket with context 2, after the two context-tagged
            // unsigned fields.
            buffer.writeOpeningTag(2);
            for (ApplicationValue parameter : parameters) {
                // Written with the no-context encode, so each parameter carries its own
                // application tag; decodeExtended reads them back with
                // ApplicationValue.decode(buffer) until it meets a closing tag.
                parameter.encode(buffer);
            }
            buffer.writeClosingTag(2);
            buffer.writeClosingTag(EXTENDED_TAG);
        }
    }

    record BufferReady(ObjectPropertyReference bufferProperty, UnsignedInteger previousNotification,
                       UnsignedInteger currentNotification) implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(BUFFER_READY_TAG);
            // The object property reference writes its own structure under context 0; the two
            // notification counters follow at 1 and 2.
            bufferProperty.encode(buffer, 0);
            previousNotification.encode(buffer, 1);
            currentNotification.encode(buffer, 2);
            buffer.writeClosingTag(BUFFER_READY_TAG);
        }
    }

    /**
     * Notification parameters for the UNSIGNED_RANGE event type.
     */
    record UnsignedRange(UnsignedInteger exceedingValue, BitString statusFlags, UnsignedInteger exceededLimit)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Three fields at context 0 to 2 with no deadband, unlike UnsignedOutOfRange under tag
            // 16.
            buffer.writeOpeningTag(UNSIGNED_RANGE_TAG);
            exceedingValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            exceededLimit.encode(buffer, 2);
            buffer.writeClosingTag(UNSIGNED_RANGE_TAG);
        }
    }

    record UnsignedOutOfRange(UnsignedInteger exceedingValue, BitString statusFlags, UnsignedInteger deadband,
            UnsignedInteger exceededLimit) implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Four fields at 0 to 3; the outer tag is 16, not the 11 that UnsignedRange uses.
            buffer.writeOpeningTag(UNSIGNED_OUT_OF_RANGE_TAG);
            exceedingValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            deadband.encode(buffer, 2);
            exceededLimit.encode(buffer, 3);
            buffer.writeClosingTag(UNSIGNED_OUT_OF_RANGE_TAG);
        }
    }

    /**
     * Status flags here use StatusFlags instead of BitString; the wire order is value, flags,
     * deadband, limit at 0 to 3.
     */
    record DoubleOutOfRangeNotif(BacnetDouble exceedingValue, StatusFlags statusFlags, BacnetDouble deadband,
               BacnetDouble exceedingLimit) implements NotificationParameters {

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(DOUBLE_OUT_OF_RANGE_NOTIF_TAG);
            exceedingValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            deadband.encode(buffer, 2);
            exceedingLimit.encode(buffer, 3);
            buffer.writeClosingTag(DOUBLE_OUT_OF_RANGE_NOTIF_TAG);

        }
    }

    /**
     * The exceeding value and limit are signed while the deadband is unsigned, and
     * decodeSignedOutOfRangeNotif reads them with the same types.
     */
    record SignedOutOfRangeNotif(SignedInteger exceedingValue, StatusFlags statusFlags, UnsignedInteger deadband,
                                 SignedInteger exceedingLimit) implements NotificationParameters {

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(SIGNED_OUT_OF_RANGE_NOTIF_TAG);
            exceedingValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            deadband.encode(buffer, 2);
            exceedingLimit.encode(buffer, 3);
            buffer.writeClosingTag(SIGNED_OUT_OF_RANGE_NOTIF_TAG);

        }
    }

    /**
     * Changed value at 0, flags at 1 and alarm value at 2, all under outer tag 17.
     */
    record ChangeOfCharacterString(CharacterString changedValue, BitString statusFlags, CharacterString alarmValue)
            implements NotificationParameters {

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_CHARACTER_STRING_TAG);
            changedValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            alarmValue.encode(buffer, 2);
            buffer.writeClosingTag(CHANGE_OF_CHARACTER_STRING_TAG);

        }
    }

    /**
     * presentValue may be null, meaning the context 0 field is absent from the encoding.
     */
    record ChangeOfStatusFlags(ApplicationValue presentValue, BitString referencedFlags)
            implements NotificationParameters {

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_STATUS_FLAGS_TAG);
            // Skipping the field when null leaves only the flags at context 1;
            // decodeChangeOfStatusFlags restores null when the next tag is not a context 0 tag.
            if (presentValue != null) {
                presentValue.encode(buffer, 0);
            }
            referencedFlags.encode(buffer, 1);
            buffer.writeClosingTag(CHANGE_OF_STATUS_FLAGS_TAG);

        }
    }

    /**
     * Reliability is held as an enum and written as an Enumerated at context 0, like the life
     * safety variant.
     */
    record ChangeOfReliability(Reliability reliability, BitString statusFlags)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_RELIABILITY_TAG);
            new Enumerated(reliability.number()).encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            buffer.writeClosingTag(CHANGE_OF_RELIABILITY_TAG);
        }
    }

    /**
     * Carries no fields; it encodes as an empty bracket with tag 20.
     */
    record None() implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(NONE_TAG);
            buffer.writeClosingTag(NONE_TAG);
        }
    }

    /**
     * The new value is an UnsignedInteger at context 0, followed by the flags at 1.
     */
    record ChangeOfDiscreteValue(UnsignedInteger newValue, BitString statusFlags)
            implements NotificationParameters {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_DISCRETE_VALUE_TAG);
            newValue.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            buffer.writeClosingTag(CHANGE_OF_DISCRETE_VALUE_TAG);
        }
    }

    /**
     * Notification parameters for the CHANGE_OF_TIMER event type.
     */
    record ChangeOfTimerNotif(Enumerated newState, StatusFlags statusFlags, DateTime updateTime,
            java.util.Optional<Enumerated> lastStateChange,
            java.util.Optional<UnsignedInteger> initialTimeout,
            java.util.Optional<DateTime> expirationTime) implements NotificationParameters {
        /**
         * The three required fields are written at 0 to 2; each Optional adds its field only when
         * present, so omitted ones leave gaps in the context numbers, which the decoder handles by
         * peeking.
         */
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_TIMER_NOTIF_TAG);
            newState.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            updateTime.encode(buffer, 2);
            lastStateChange.ifPresent(s -> s.encode(buffer, 3));
            initialTimeout.ifPresent(v -> v.encode(buffer, 4));
            expirationTime.ifPresent(t -> t.encode(buffer, 5));
            buffer.writeClosingTag(CHANGE_OF_TIMER_NOTIF_TAG);
        }
    }

    /**
     * Notification parameters for the ACCESS_EVENT event type.
     * <br>
     * The body of the notification parameters is composed of the following element(s):
     * <pre>
     *      accessEvent         [0] Enumerated,
            statusFlags         [1] StatusFlags,
            accessEventTag      [2] Unsigned,
            accessEventTime     [3] TimeStamp,
            accessCredential    [4] DeviceObjectReference,
            authenticationFactor [5] AuthenticationFactor OPTIONAL
     * </pre>
     */
    record AccessEventNotif(Enumerated accessEvent, StatusFlags statusFlags,
                                UnsignedInteger accessEventTag, TimeStamp accessEventTime,
                                DeviceObjectReference accessCredential,
                                java.util.Optional<AuthenticationFactor> authenticationFactor
                                ) implements NotificationParameters {
        /**
         * Five required fields at 0 to 4, then the authentication factor at 5 only when present.
         */
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(ACCESS_EVENT_TAG);
            accessEvent.encode(buffer, 0);
            statusFlags.encode(buffer, 1);
            accessEventTag.encode(buffer, 2);
            accessEventTime.encode(buffer, 3);
            accessCredential.encode(buffer, 4);
            authenticationFactor.ifPresent(f -> f.encode(buffer, 5));
            buffer.writeClosingTag(ACCESS_EVENT_TAG);
        }
    }

    /**
     * Raw notification parameters for any opening tag the decoder does not explicitly model.
     */
    record Unknown(int tagNumber, byte[] content) implements NotificationParameters {
        /**
         * Rejects null content with IllegalArgumentException and stores a private copy, so later
         * changes to the caller's array do not alter what gets encoded.
         */
        public Unknown {
            if (content == null) {
                throw new IllegalArgumentException("Unknown NotificationParameters content cannot be null");
            }
            content = content.clone();
        }

        @Override
        public byte[] content() {
            // Overrides the record accessor to hand out a copy, so callers cannot alter the stored
            // bytes through the returned array.
            return content.clone();
        }
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Writes the stored bytes between the original tag pair without interpreting them,
            // which lets an event type with no dedicated record pass through decode and encode
            // unchanged.
            buffer.writeOpeningTag(tagNumber);
            buffer.writeBytes(content);
            buffer.writeClosingTag(tagNumber);
        }
    }

    /**
     * Decodes notification parameters, dispatching on the opening context tag number.
     */
    static NotificationParameters decode(final DecodeBuffer buffer) {
        // Peeks rather than reads, so the outer opening tag is still in the buffer when the
        // selected decoder calls requireOpeningTag on it.
        Tag tag = buffer.peekTag();
        // An application tag, or a context tag that is not an opening tag, raises
        // BacnetParseException before this method consumes anything.
        if (!tag.isContextSpecific() || !tag.opening()) {
            throw new BacnetParseException("Expected opening context tag for NotificationParameters but got " + tag);
        }
        // Example: an opening context tag 2 selects decodeChangeOfValue, and tag 13 selects
        // decodeAccessEventNotif.
        return switch (tag.number()) {
            case CHANGE_OF_BITSTRING_TAG -> decodeChangeOfBitstring(buffer);
            case CHANGE_OF_STATE_TAG -> decodeChangeOfState(buffer);
            case CHANGE_OF_VALUE_TAG -> decodeChangeOfValue(buffer);
            case COMMAND_FAILURE_TAG -> decodeCommandFailure(buffer);
            case FLOATING_LIMIT_TAG -> decodeFloatingLimit(buffer);
            case OUT_OF_RANGE_TAG -> decodeOutOfRange(buffer);
            case COMPLEX_EVENT_TYPE_TAG -> decodeComplexEventType(buffer);
            case CHANGE_OF_LIFE_SAFETY_TAG -> decodeChangeOfLifeSafety(buffer);
            case EXTENDED_TAG -> decodeExtended(buffer);
            case BUFFER_READY_TAG -> decodeBufferReady(buffer);
            case UNSIGNED_RANGE_TAG -> decodeUnsignedRange(buffer);
            case UNSIGNED_OUT_OF_RANGE_TAG -> decodeUnsignedOutOfRange(buffer);
            case DOUBLE_OUT_OF_RANGE_NOTIF_TAG -> decodeDoubleOutOfRangeNotif(buffer);
            case SIGNED_OUT_OF_RANGE_NOTIF_TAG -> decodeSignedOutOfRangeNotif(buffer);
            case CHANGE_OF_CHARACTER_STRING_TAG -> decodeChangeOfCharacterString(buffer);
            case CHANGE_OF_STATUS_FLAGS_TAG -> decodeChangeOfStatusFlags(buffer);
            case CHANGE_OF_RELIABILITY_TAG -> decodeChangeOfReliability(buffer);
            // None has no fields, so the bracket content is read and discarded instead of going
            // through a dedicated decoder.
            case NONE_TAG -> {
                buffer.readRawBracketedContent(NONE_TAG);
                yield new None();
            }
            case CHANGE_OF_DISCRETE_VALUE_TAG -> decodeChangeOfDiscreteValue(buffer);
            case CHANGE_OF_TIMER_NOTIF_TAG -> decodeChangeOfTimerNotif(buffer);
            case ACCESS_EVENT_TAG -> decodeAccessEventNotif(buffer);
            // Any number without a case, including ones not among the constants, is captured as
            // raw bytes in Unknown, keyed by the same tag number so encode can write the bracket
            // back.
            default -> {
                byte[] content = buffer.readRawBracketedContent(tag.number());
                yield new Unknown(tag.number(), content);
            }
        };
    }

    /**
     * Same pattern as every decoder below: consume the outer opening tag, read the fields in the
     * order encode writes them, then require the matching closing tag before building the record.
     */
    private static ChangeOfBitstring decodeChangeOfBitstring(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_BITSTRING_TAG);
        BitString referencedBitstring = BitString.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_BITSTRING_TAG);
        return new ChangeOfBitstring(referencedBitstring, statusFlags);
    }

    private static ChangeOfState decodeChangeOfState(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_STATE_TAG);
        PropertyState newState = PropertyState.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_STATE_TAG);
        return new ChangeOfState(newState, statusFlags);
    }

    private static ChangeOfValue decodeChangeOfValue(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_VALUE_TAG);
        // ApplicationValue.decode with a context number reads the value written by
        // newValue.encode(buffer, 0).
        ApplicationValue newValue = ApplicationValue.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_VALUE_TAG);
        return new ChangeOfValue(newValue, statusFlags);
    }

    private static CommandFailure decodeCommandFailure(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, COMMAND_FAILURE_TAG);
        // The command and feedback values use the same context-tagged form, with the status flags
        // read between them at 1.
        ApplicationValue commandValue = ApplicationValue.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        ApplicationValue feedbackValue = ApplicationValue.decode(buffer, 2);
        ConstructedTags.requireClosingTag(buffer, COMMAND_FAILURE_TAG);
        return new CommandFailure(commandValue, statusFlags, feedbackValue);
    }

    private static FloatingLimit decodeFloatingLimit(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, FLOATING_LIMIT_TAG);
        Real referenceValue = Real.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        Real setpointValue = Real.decode(buffer, 2);
        Real errorLimit = Real.decode(buffer, 3);
        ConstructedTags.requireClosingTag(buffer, FLOATING_LIMIT_TAG);
        return new FloatingLimit(referenceValue, statusFlags, setpointValue, errorLimit);
    }

    private static OutOfRange decodeOutOfRange(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, OUT_OF_RANGE_TAG);
        Real exceedingValue = Real.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        Real deadband = Real.decode(buffer, 2);
        Real exceededLimit = Real.decode(buffer, 3);
        ConstructedTags.requireClosingTag(buffer, OUT_OF_RANGE_TAG);
        return new OutOfRange(exceedingValue, statusFlags, deadband, exceededLimit);
    }

    /**
     * Two nested brackets, outer 6 and inner 0, are opened before the list and closed in reverse
     * order after it.
     */
    private static ComplexEventType decodeComplexEventType(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, COMPLEX_EVENT_TYPE_TAG);
        ConstructedTags.requireOpeningTag(buffer, 0);
        List<PropertyValue> propertyValues = new ArrayList<>();
        // Reads property values until the next tag is any closing tag, which is expected to be the
        // inner tag 0; with no values the loop ends at once and the record holds an empty list.
        while (!buffer.peekTag().closing()) {
            propertyValues.add(PropertyValue.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 0);
        ConstructedTags.requireClosingTag(buffer, COMPLEX_EVENT_TYPE_TAG);
        return new ComplexEventType(propertyValues);
    }

    private static ChangeOfLifeSafety decodeChangeOfLifeSafety(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_LIFE_SAFETY_TAG);
        // The Enumerated value is narrowed to int before the enum lookup; the three enums are read
        // at 0, 1 and 3 with the flags at 2, mirroring encode.
        LifeSafetyState newState = LifeSafetyState.valueOf((int) Enumerated.decode(buffer, 0).value());
        LifeSafetyMode newMode = LifeSafetyMode.valueOf((int) Enumerated.decode(buffer, 1).value());
        BitString statusFlags = BitString.decode(buffer, 2);
        LifeSafetyOperation operationExpected = LifeSafetyOperation.valueOf((int) Enumerated.decode(buffer, 3).value());
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_LIFE_SAFETY_TAG);
        return new ChangeOfLifeSafety(newState, newMode, statusFlags, operationExpected);
    }

    private static Extended decodeExtended(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, EXTENDED_TAG);
        UnsignedInteger vendorId = UnsignedInteger.decode(buffer, 0);
        UnsignedInteger extendedEventType = UnsignedInteger.decode(buffer, 1);
        ConstructedTags.requireOpeningTag(buffer, 2);
        List<ApplicationValue> parameters = new ArrayList<>();
        // Same stop rule as the complex event loop: application-tagged parameters are read until a
        // closing tag appears, then tag 2 and tag 9 must close in that order.
        while (!buffer.peekTag().closing()) {
            parameters.add(ApplicationValue.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 2);
        ConstructedTags.requireClosingTag(buffer, EXTENDED_TAG);
        return new Extended(vendorId, extendedEventType, parameters);
    }

    private static BufferReady decodeBufferReady(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, BUFFER_READY_TAG);
        // ObjectPropertyReference reads its own context 0 structure; the two counters follow at 1
        // and 2.
        ObjectPropertyReference bufferProperty = ObjectPropertyReference.decode(buffer, 0);
        UnsignedInteger previousNotification = UnsignedInteger.decode(buffer, 1);
        UnsignedInteger currentNotification = UnsignedInteger.decode(buffer, 2);
        ConstructedTags.requireClosingTag(buffer, BUFFER_READY_TAG);
        return new BufferReady(bufferProperty, previousNotification, currentNotification);
    }

    /**
     * Three fields only; decodeUnsignedOutOfRange also reads a deadband at 2 and moves the limit
     * to 3.
     */
    private static UnsignedRange decodeUnsignedRange(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, UNSIGNED_RANGE_TAG);
        UnsignedInteger exceedingValue = UnsignedInteger.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        UnsignedInteger exceededLimit = UnsignedInteger.decode(buffer, 2);
        ConstructedTags.requireClosingTag(buffer, UNSIGNED_RANGE_TAG);
        return new UnsignedRange(exceedingValue, statusFlags, exceededLimit);
    }

    private static UnsignedOutOfRange decodeUnsignedOutOfRange(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, UNSIGNED_OUT_OF_RANGE_TAG);
        UnsignedInteger exceedingValue = UnsignedInteger.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        UnsignedInteger deadband = UnsignedInteger.decode(buffer, 2);
        UnsignedInteger exceededLimit = UnsignedInteger.decode(buffer, 3);
        ConstructedTags.requireClosingTag(buffer, UNSIGNED_OUT_OF_RANGE_TAG);
        return new UnsignedOutOfRange(exceedingValue, statusFlags, deadband, exceededLimit);
    }

    /**
     * The flags decode through StatusFlags, matching the record's field type rather than
     * BitString.
     */
    private static DoubleOutOfRangeNotif decodeDoubleOutOfRangeNotif(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, DOUBLE_OUT_OF_RANGE_NOTIF_TAG);
        BacnetDouble exceedingValue = BacnetDouble.decode(buffer, 0);
        StatusFlags status = StatusFlags.decode(buffer, 1);
        BacnetDouble deadband = BacnetDouble.decode(buffer, 2);
        BacnetDouble exceedingLimit = BacnetDouble.decode(buffer, 3);
        ConstructedTags.requireClosingTag(buffer, DOUBLE_OUT_OF_RANGE_NOTIF_TAG);
        return new DoubleOutOfRangeNotif(exceedingValue, status, deadband, exceedingLimit);
    }

    private static SignedOutOfRangeNotif decodeSignedOutOfRangeNotif(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, SIGNED_OUT_OF_RANGE_NOTIF_TAG);
        SignedInteger exceedingValue = SignedInteger.decode(buffer, 0);
        StatusFlags status = StatusFlags.decode(buffer, 1);
        // The deadband is read unsigned while the value at 0 and the limit at 3 are signed,
        // matching the record.
        UnsignedInteger deadband = UnsignedInteger.decode(buffer, 2);
        SignedInteger exceedingLimit = SignedInteger.decode(buffer, 3);
        ConstructedTags.requireClosingTag(buffer, SIGNED_OUT_OF_RANGE_NOTIF_TAG);
        return new SignedOutOfRangeNotif(exceedingValue, status, deadband, exceedingLimit);
    }

    /**
     * Both strings decode as CharacterString, at 0 and 2, with the flags between them.
     */
    private static ChangeOfCharacterString decodeChangeOfCharacterString(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_CHARACTER_STRING_TAG);
        CharacterString changedValue = CharacterString.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        CharacterString alarmValue = CharacterString.decode(buffer, 2);
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_CHARACTER_STRING_TAG);
        return new ChangeOfCharacterString(changedValue, statusFlags, alarmValue);
    }

    /**
     * The optional present value is detected by peeking before the required flags are read.
     */
    private static ChangeOfStatusFlags decodeChangeOfStatusFlags(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_STATUS_FLAGS_TAG);
        ApplicationValue presentValue = null;
        Tag next = buffer.peekTag();
        // Only a context tag 0 that is not a closing tag counts as the present value; otherwise
        // presentValue stays null and the next tag must be the flags at 1.
        if (next.isContextSpecific() && next.number() == 0 && !next.closing()) {
            presentValue = ApplicationValue.decode(buffer, 0);
        }
        BitString referencedFlags = BitString.decode(buffer, 1);
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_STATUS_FLAGS_TAG);
        return new ChangeOfStatusFlags(presentValue, referencedFlags);
    }
    private static ChangeOfReliability decodeChangeOfReliability(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_RELIABILITY_TAG);
        // The enumeration number is narrowed to int and mapped through Reliability.valueOf.
        Reliability reliability = Reliability.valueOf((int) Enumerated.decode(buffer, 0).value());
        BitString statusFlags = BitString.decode(buffer, 1);
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_RELIABILITY_TAG);
        return new ChangeOfReliability(reliability, statusFlags);
    }

    private static ChangeOfDiscreteValue decodeChangeOfDiscreteValue(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_DISCRETE_VALUE_TAG);
        UnsignedInteger newValue = UnsignedInteger.decode(buffer, 0);
        BitString statusFlags = BitString.decode(buffer, 1);
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_DISCRETE_VALUE_TAG);
        return new ChangeOfDiscreteValue(newValue, statusFlags);
    }

    /** Optional parameters may be omitted from the encoding. */
    private static ChangeOfTimerNotif decodeChangeOfTimerNotif(final DecodeBuffer buffer) {
        // Required fields first: state at 0, flags at 1, update time at 2.
        ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_TIMER_NOTIF_TAG);
        Enumerated newState = Enumerated.decode(buffer, 0);
        StatusFlags statusFlags = StatusFlags.decode(buffer, 1);
        DateTime updateTime = DateTime.decode(buffer, 2);

        // Each optional starts empty and is filled only if its context tag appears next.
        java.util.Optional<Enumerated> lastStateChange = java.util.Optional.empty();
        java.util.Optional<UnsignedInteger> initialTimeout = java.util.Optional.empty();
        java.util.Optional<DateTime> expirationTime = java.util.Optional.empty();

        // hasRemaining guards every peek, so an exhausted buffer leaves the remaining optionals
        // empty; each later field is checked after the earlier check has run, whether or not the
        // earlier field was present.
        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            // Example: with tag 3 absent and tag 4 present, this test fails, the next peek finds 4
            // and fills initialTimeout, and lastStateChange stays empty.
            if (next.isContextSpecific() && next.number() == 3) {
                lastStateChange = java.util.Optional.of(Enumerated.decode(buffer, 3));
            }
            if (buffer.hasRemaining()) {
                next = buffer.peekTag();
                if (next.isContextSpecific() && next.number() == 4) {
                    initialTimeout = java.util.Optional.of(UnsignedInteger.decode(buffer, 4));
                }
                if (buffer.hasRemaining()) {
                    next = buffer.peekTag();
                    if (next.isContextSpecific() && next.number() == 5) {
                        expirationTime = java.util.Optional.of(DateTime.decode(buffer, 5));
                    }
                }
            }
        }

        // After the optionals the next tag must close tag 22; a context tag other than 3, 4 or 5
        // is not consumed by the checks above and is met here instead.
        ConstructedTags.requireClosingTag(buffer, CHANGE_OF_TIMER_NOTIF_TAG);
        return new ChangeOfTimerNotif(newState, statusFlags, updateTime, lastStateChange, initialTimeout, expirationTime);
    }

    /**
     * Required fields 0 to 4 are read in sequence; only the element at 5 is optional.
     */
    private static AccessEventNotif decodeAccessEventNotif(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, ACCESS_EVENT_TAG);
        Enumerated accessEvent = Enumerated.decode(buffer, 0);
        StatusFlags statusFlags = StatusFlags.decode(buffer, 1);
        UnsignedInteger accessEventTag = UnsignedInteger.decode(buffer, 2);
        TimeStamp accessEventTime = TimeStamp.decode(buffer, 3);
        DeviceObjectReference accessCredential = DeviceObjectReference.decode(buffer, 4);
        // Stays empty unless the peek below finds the authentication factor.
        java.util.Optional<AuthenticationFactor> authenticationFactor = java.util.Optional.empty();
        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            // Only a context tag 5 that is not a closing tag starts the authentication factor;
            // anything else is left for the closing-tag check.
            if (next.isContextSpecific() && next.number() == 5 && !next.closing()) {
                authenticationFactor = java.util.Optional.of(AuthenticationFactor.decode(buffer, 5));
            }
        }
        // The outer closing tag 13 is required whether or not the factor was present.
        ConstructedTags.requireClosingTag(buffer, ACCESS_EVENT_TAG);
        return new AccessEventNotif(accessEvent, statusFlags, accessEventTag, accessEventTime, accessCredential,
                authenticationFactor);
    }
}
