/*
 * Models each alternative of the BACnet EventParameter CHOICE as an immutable record and converts
 * it to and from its tagged wire form. Every record's encode writes an opening context tag with
 * its variant number, then its fields under fixed inner context tags in declaration order, then
 * the matching closing tag. The static decode peeks at the next tag without consuming it and picks
 * a variant by that tag's number. It then consumes the outer opening tag, calls a private helper
 * that reads the fields in the same order encode wrote them, and consumes the closing tag. Tag
 * numbers without a case are kept as raw bytes in Unknown, whose encode wraps them in the same tag
 * number again.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyState;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetDouble;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Arrays;
import java.util.List;

/**
 * BACnet EventParameter.
 *
 * <p>Sealed interface for the `[n] constructed` `EventParameter` CHOICE variants.
 * Each variant is a separate record implementing {@link Encodable}; the outer `[n]`
 * opening/closing tags are emitted by each variant's `encode`, so callers can encode
 * the variant directly without extra wrapping.
 */
public sealed interface EventParameter extends Encodable
        permits EventParameter.ChangeOfBitstring,
                EventParameter.ChangeOfState,
                EventParameter.ChangeOfValue,
                EventParameter.CommandFailure,
                EventParameter.FloatingLimit,
                EventParameter.OutOfRange,
                EventParameter.ComplexEventType,
                EventParameter.Extended,
                EventParameter.BufferReady,
                EventParameter.UnsignedRange,
                EventParameter.UnsignedOutOfRange,
                EventParameter.DoubleOutOfRange,
                EventParameter.SignedOutOfRange,
                EventParameter.ChangeOfCharacterString,
                EventParameter.ChangeOfStatusFlags,
                EventParameter.ChangeOfReliability,
                EventParameter.ChangeOfTimer,
                EventParameter.ChangeOfLifeSafety,
                EventParameter.AccessEvent,
                EventParameter.ChangeOfDiscreteValue,
                EventParameter.None,
                EventParameter.Unknown {

    /** EventParameter variant context-tag numbers. */
    int CHANGE_OF_BITSTRING_TAG = 0;
    /**
     * Interface fields are implicitly public static final. Each number is both the outer bracket
     * tag written by the variant's encode and the case label in decode, so changing a value
     * changes both directions at once.
     */
    int CHANGE_OF_STATE_TAG = 1;
    int CHANGE_OF_VALUE_TAG = 2;
    int COMMAND_FAILURE_TAG = 3;
    int FLOATING_LIMIT_TAG = 4;
    int OUT_OF_RANGE_TAG = 5;
    int COMPLEX_EVENT_TYPE_TAG = 6;
    /**
     * Numbers that have no constant here, such as 7 or 12, reach the default branch of decode and
     * become Unknown.
     */
    int CHANGE_OF_LIFE_SAFETY_TAG = 8;
    int EXTENDED_TAG = 9;
    int BUFFER_READY_TAG = 10;
    int UNSIGNED_RANGE_TAG = 11;
    int ACCESS_EVENT_TAG = 13;
    int DOUBLE_OUT_OF_RANGE_TAG = 14;
    int SIGNED_OUT_OF_RANGE_TAG = 15;
    int UNSIGNED_OUT_OF_RANGE_TAG = 16;
    int CHANGE_OF_CHARACTER_STRING_TAG = 17;
    int CHANGE_OF_STATUS_FLAGS_TAG = 18;
    int CHANGE_OF_RELIABILITY_TAG = 19;
    int NONE_TAG = 20;
    int CHANGE_OF_DISCRETE_VALUE_TAG = 21;
    int CHANGE_OF_TIMER_TAG = 22;

    /**
     * Fields map to inner tags 0 (timeDelay), 1 (bitmask) and 2, which is a bracketed list of
     * alarm values.
     */
    record ChangeOfBitstring(
            UnsignedInteger timeDelay,
            BitString bitmask,
            List<BitString> alarmValues
    ) implements EventParameter {
        public ChangeOfBitstring {
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
            // reach the record. It throws NullPointerException for a null list or a null element,
            // so nulls are rejected when the record is built rather than when it is encoded.
            alarmValues = List.copyOf(alarmValues);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // The outer bracket comes first so that a reader knows the variant before it meets any
            // field.
            buffer.writeOpeningTag(CHANGE_OF_BITSTRING_TAG);
            timeDelay.encode(buffer, 0);
            bitmask.encode(buffer, 1);
            // The list sits inside its own tag-2 pair, and each bit string uses the one-argument
            // encode rather than a context number. An empty list still produces the tag pair,
            // which decodeChangeOfBitstring reads back as an empty list.
            buffer.writeOpeningTag(2);
            for (final BitString alarmValue : alarmValues) {
                alarmValue.encode(buffer);
            }
            buffer.writeClosingTag(2);
            buffer.writeClosingTag(CHANGE_OF_BITSTRING_TAG);
        }
    }

    /**
     * timeDelay goes under tag 0, then the PropertyState alarm values are bracketed by tag 1.
     */
    record ChangeOfState(UnsignedInteger timeDelay, List<PropertyState> alarmValues) implements EventParameter {
        public ChangeOfState {
            // Same defensive copy as ChangeOfBitstring: a null list or element fails here, and the
            // stored list cannot be modified afterwards.
            alarmValues = List.copyOf(alarmValues);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_STATE_TAG);
            timeDelay.encode(buffer, 0);
            // Each PropertyState encodes itself, so the bracket only marks where the list ends;
            // decodeChangeOfState stops at the first closing tag it peeks.
            buffer.writeOpeningTag(1);
            for (final PropertyState alarmValue : alarmValues) {
                alarmValue.encode(buffer);
            }
            buffer.writeClosingTag(1);
            buffer.writeClosingTag(CHANGE_OF_STATE_TAG);
        }
    }

    /**
     * covCriteria holds exactly one of two alternatives, and encode wraps it inside tag 1.
     */
    record ChangeOfValue(
            UnsignedInteger timeDelay,
            EventParameter.ChangeOfValue.CovCriteria covCriteria
    ) implements EventParameter {
        /**
         * Inner CHOICE. Unlike the outer variants, its alternatives write a single primitive
         * context-tagged value with no bracket of their own; the enclosing tag 1 is written by
         * ChangeOfValue.encode.
         */
        public sealed interface CovCriteria extends Encodable
                permits EventParameter.ChangeOfValue.CovCriteria.BitStringMask,
                        EventParameter.ChangeOfValue.CovCriteria.RealIncrement {

            /**
             * These numbers are the context tags of the primitive value itself, not bracket tags.
             */
            int BITSTRING_MASK_TAG = 0;
            int REAL_INCREMENT_TAG = 1;

            record BitStringMask(BitString bitmask) implements CovCriteria {
                @Override
                public void encode(final EncodeBuffer buffer) {
                    // Written as context tag 0, which CovCriteria.decode maps back to
                    // BitStringMask.
                    bitmask.encode(buffer, 0);
                }
            }

            record RealIncrement(Real increment) implements CovCriteria {
                @Override
                public void encode(final EncodeBuffer buffer) {
                    // Context tag 1 selects RealIncrement on decode.
                    increment.encode(buffer, 1);
                }
            }

            /**
             * Reads one criterion while the buffer sits just after ChangeOfValue's opening tag 1.
             * The caller consumes that bracket before and after this call.
             */
            static CovCriteria decode(final DecodeBuffer buffer) {
                // peekTag leaves the tag in the buffer so that BitString.decode or Real.decode can
                // read it together with its value.
                final Tag tag = buffer.peekTag();
                // An opening or closing tag here is rejected because each alternative is a
                // primitive value. This includes the closing tag 1 of an empty bracket.
                if (!tag.isContextSpecific() || tag.opening() || tag.closing()) {
                    throw new BacnetParseException(
                            "Expected context-tagged COV criteria but got " + tag);
                }
                // Example: a peeked context tag numbered 1 yields RealIncrement once Real.decode
                // has consumed that tag and its value. Any number other than 0 or 1 throws
                // BacnetParseException.
                return switch (tag.number()) {
                    case BITSTRING_MASK_TAG -> new BitStringMask(BitString.decode(buffer, BITSTRING_MASK_TAG));
                    case REAL_INCREMENT_TAG -> new RealIncrement(Real.decode(buffer, REAL_INCREMENT_TAG));
                    default -> throw new BacnetParseException("Unknown COV criteria tag: " + tag.number());
                };
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // The order, timeDelay and then bracket 1 around the criterion, matches
            // decodeChangeOfValue step for step.
            buffer.writeOpeningTag(CHANGE_OF_VALUE_TAG);
            timeDelay.encode(buffer, 0);
            buffer.writeOpeningTag(1);
            covCriteria.encode(buffer);
            buffer.writeClosingTag(1);
            buffer.writeClosingTag(CHANGE_OF_VALUE_TAG);
        }
    }

    /**
     * feedbackValue is passed tag number 1 and does its own tagging; this record writes no extra
     * bracket for it.
     */
    record CommandFailure(
            UnsignedInteger timeDelay,
            ObjectPropertyReference feedbackValue
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(COMMAND_FAILURE_TAG);
            timeDelay.encode(buffer, 0);
            feedbackValue.encode(buffer, 1);
            buffer.writeClosingTag(COMMAND_FAILURE_TAG);
        }
    }

    /**
     * Five fields on inner tags 0 through 4 in declaration order. decodeFloatingLimit reads them
     * with the same numbers, so reordering the fields in encode alone would break decoding.
     */
    record FloatingLimit(
            UnsignedInteger timeDelay,
            ObjectPropertyReference setpointReference,
            Real lowDiffLimit,
            Real highDiffLimit,
            Real deadband
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(FLOATING_LIMIT_TAG);
            timeDelay.encode(buffer, 0);
            setpointReference.encode(buffer, 1);
            lowDiffLimit.encode(buffer, 2);
            highDiffLimit.encode(buffer, 3);
            deadband.encode(buffer, 4);
            buffer.writeClosingTag(FLOATING_LIMIT_TAG);
        }
    }

    /**
     * Same layout as FloatingLimit without the setpoint reference, so the three Real values move
     * down to tags 1, 2 and 3.
     */
    record OutOfRange(
            UnsignedInteger timeDelay,
            Real lowLimit,
            Real highLimit,
            Real deadband
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(OUT_OF_RANGE_TAG);
            timeDelay.encode(buffer, 0);
            lowLimit.encode(buffer, 1);
            highLimit.encode(buffer, 2);
            deadband.encode(buffer, 3);
            buffer.writeClosingTag(OUT_OF_RANGE_TAG);
        }
    }

    /**
     * The only variant whose content is just one bracketed list at tag 0, with no timeDelay.
     */
    record ComplexEventType(List<PropertyValue> propertyValues) implements EventParameter {
        public ComplexEventType {
            propertyValues = List.copyOf(propertyValues);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(COMPLEX_EVENT_TYPE_TAG);
            // Each PropertyValue encodes itself. The tag-0 pair marks the end of the list so that
            // the decoder can stop at its closing tag.
            buffer.writeOpeningTag(0);
            for (final PropertyValue propertyValue : propertyValues) {
                propertyValue.encode(buffer);
            }
            buffer.writeClosingTag(0);
            buffer.writeClosingTag(COMPLEX_EVENT_TYPE_TAG);
        }
    }

    /**
     * vendorId goes at tag 0 and extendedEventType at tag 1, followed by application-tagged values
     * inside bracket 2.
     */
    record Extended(
            UnsignedInteger vendorId,
            UnsignedInteger extendedEventType,
            List<ApplicationValue> parameters
    ) implements EventParameter {
        public Extended {
            parameters = List.copyOf(parameters);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(EXTENDED_TAG);
            vendorId.encode(buffer, 0);
            extendedEventType.encode(buffer, 1);
            // Parameters are written in list order and decodeExtended rebuilds them in that order,
            // so position within the list is preserved.
            buffer.writeOpeningTag(2);
            for (final ApplicationValue parameter : parameters) {
                parameter.encode(buffer);
            }
            buffer.writeClosingTag(2);
            buffer.writeClosingTag(EXTENDED_TAG);
        }
    }

    /**
     * No timeDelay; the two counters go on tags 0 and 1.
     */
    record BufferReady(
            UnsignedInteger notificationThreshold,
            UnsignedInteger previousNotificationCount
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(BUFFER_READY_TAG);
            notificationThreshold.encode(buffer, 0);
            previousNotificationCount.encode(buffer, 1);
            buffer.writeClosingTag(BUFFER_READY_TAG);
        }
    }

    /**
     * timeDelay, lowLimit and highLimit are all unsigned and go on tags 0, 1 and 2. Unlike
     * UnsignedOutOfRange, there is no deadband field.
     */
    record UnsignedRange(
            UnsignedInteger timeDelay,
            UnsignedInteger lowLimit,
            UnsignedInteger highLimit
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(UNSIGNED_RANGE_TAG);
            timeDelay.encode(buffer, 0);
            lowLimit.encode(buffer, 1);
            highLimit.encode(buffer, 2);
            buffer.writeClosingTag(UNSIGNED_RANGE_TAG);
        }
    }

    /**
     * Four unsigned fields on tags 0 to 3, in declaration order.
     */
    record UnsignedOutOfRange(
            UnsignedInteger timeDelay,
            UnsignedInteger lowLimit,
            UnsignedInteger highLimit,
            UnsignedInteger deadband
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(UNSIGNED_OUT_OF_RANGE_TAG);
            timeDelay.encode(buffer, 0);
            lowLimit.encode(buffer, 1);
            highLimit.encode(buffer, 2);
            deadband.encode(buffer, 3);
            buffer.writeClosingTag(UNSIGNED_OUT_OF_RANGE_TAG);
        }
    }

    /**
     * Same tag layout as OutOfRange, but the limits and deadband are BacnetDouble; timeDelay stays
     * unsigned.
     */
    record DoubleOutOfRange(
            UnsignedInteger timeDelay,
            BacnetDouble lowLimit,
            BacnetDouble highLimit,
            BacnetDouble deadband
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(DOUBLE_OUT_OF_RANGE_TAG);
            timeDelay.encode(buffer, 0);
            lowLimit.encode(buffer, 1);
            highLimit.encode(buffer, 2);
            deadband.encode(buffer, 3);
            buffer.writeClosingTag(DOUBLE_OUT_OF_RANGE_TAG);
        }
    }

    /**
     * The limits are signed but deadband is an UnsignedInteger, and decodeSignedOutOfRange reads
     * tag 3 as unsigned to match.
     */
    record SignedOutOfRange(
            UnsignedInteger timeDelay,
            SignedInteger lowLimit,
            SignedInteger highLimit,
            UnsignedInteger deadband
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(SIGNED_OUT_OF_RANGE_TAG);
            timeDelay.encode(buffer, 0);
            lowLimit.encode(buffer, 1);
            highLimit.encode(buffer, 2);
            deadband.encode(buffer, 3);
            buffer.writeClosingTag(SIGNED_OUT_OF_RANGE_TAG);
        }
    }

    /**
     * timeDelay goes on tag 0, followed by a bracketed list of strings on tag 1.
     */
    record ChangeOfCharacterString(
            UnsignedInteger timeDelay,
            List<CharacterString> alarmValues
    ) implements EventParameter {
        public ChangeOfCharacterString {
            alarmValues = List.copyOf(alarmValues);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_CHARACTER_STRING_TAG);
            timeDelay.encode(buffer, 0);
            // Strings go through the one-argument encode inside bracket 1; an empty list yields
            // only the tag pair.
            buffer.writeOpeningTag(1);
            for (final CharacterString alarmValue : alarmValues) {
                alarmValue.encode(buffer);
            }
            buffer.writeClosingTag(1);
            buffer.writeClosingTag(CHANGE_OF_CHARACTER_STRING_TAG);
        }
    }

    /**
     * Both fields are primitive: timeDelay on tag 0 and selectedFlags on tag 1, with no inner
     * bracket.
     */
    record ChangeOfStatusFlags(
            UnsignedInteger timeDelay,
            BitString selectedFlags
    ) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_STATUS_FLAGS_TAG);
            timeDelay.encode(buffer, 0);
            selectedFlags.encode(buffer, 1);
            buffer.writeClosingTag(CHANGE_OF_STATUS_FLAGS_TAG);
        }
    }

    /**
     * The Reliability values are listed inside bracket 1 after timeDelay.
     */
    record ChangeOfReliability(
            UnsignedInteger timeDelay,
            List<Reliability> selectedReliabilities
    ) implements EventParameter {
        public ChangeOfReliability {
            // The copy rejects null entries and freezes the list, so the encoded content cannot
            // change after construction.
            selectedReliabilities = List.copyOf(selectedReliabilities);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_RELIABILITY_TAG);
            timeDelay.encode(buffer, 0);
            buffer.writeOpeningTag(1);
            for (final Reliability reliability : selectedReliabilities) {
                reliability.encode(buffer);
            }
            buffer.writeClosingTag(1);
            buffer.writeClosingTag(CHANGE_OF_RELIABILITY_TAG);
        }
    }

    /**
     * Three parts: timeDelay on tag 0, bracketed enumerated values on tag 1, and a reference on
     * tag 2 that follows the closing bracket.
     */
    record ChangeOfTimer(
            UnsignedInteger timeDelay,
            List<Enumerated> alarmValues,
            DeviceObjectPropertyReference updateTimeReference
    ) implements EventParameter {
        public ChangeOfTimer {
            alarmValues = List.copyOf(alarmValues);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_TIMER_TAG);
            timeDelay.encode(buffer, 0);
            buffer.writeOpeningTag(1);
            // The list is written through SequenceOf.encode inside the tag-1 pair.
            // decodeChangeOfTimer reads the elements back one at a time with Enumerated.decode
            // until it reaches the closing tag.
            SequenceOf.encode(buffer, alarmValues);
            buffer.writeClosingTag(1);
            // updateTimeReference comes after closing tag 1, so the decoder must finish the list
            // before it reads tag 2.
            updateTimeReference.encode(buffer, 2);
            buffer.writeClosingTag(CHANGE_OF_TIMER_TAG);
        }
    }

    /**
     * Two separate LifeSafetyState lists in brackets 1 and 2, followed by modePropertyReference on
     * tag 3.
     */
    record ChangeOfLifeSafety(
            UnsignedInteger timeDelay,
            List<LifeSafetyState> lifeSafetyAlarmValues,
            List<LifeSafetyState> alarmValues,
            DeviceObjectPropertyReference modePropertyReference
    ) implements EventParameter {
        public ChangeOfLifeSafety {
            // Both lists are copied independently, and each copy rejects a null list or a null
            // element.
            lifeSafetyAlarmValues = List.copyOf(lifeSafetyAlarmValues);
            alarmValues = List.copyOf(alarmValues);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_LIFE_SAFETY_TAG);
            timeDelay.encode(buffer, 0);
            // The order is fixed: lifeSafetyAlarmValues in bracket 1 comes before alarmValues in
            // bracket 2. decodeChangeOfLifeSafety expects bracket 1 first and bracket 2 second.
            buffer.writeOpeningTag(1);
            SequenceOf.encode(buffer, lifeSafetyAlarmValues);
            buffer.writeClosingTag(1);
            buffer.writeOpeningTag(2);
            SequenceOf.encode(buffer, alarmValues);
            buffer.writeClosingTag(2);
            modePropertyReference.encode(buffer, 3);
            buffer.writeClosingTag(CHANGE_OF_LIFE_SAFETY_TAG);
        }
    }

    /**
     * The element type is the enumerated AccessEvent, written with its full name because this
     * record has the same simple name.
     */
    record AccessEvent(
            List<io.raldenia.edge.bacnet.type.enumerated.AccessEvent> accessEvents,
            DeviceObjectPropertyReference accessEventTimeReference
    ) implements EventParameter {
        public AccessEvent {
            accessEvents = List.copyOf(accessEvents);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(ACCESS_EVENT_TAG);
            // No timeDelay here: the list sits in bracket 0 and the time reference on tag 1.
            buffer.writeOpeningTag(0);
            SequenceOf.encode(buffer, accessEvents);
            buffer.writeClosingTag(0);
            accessEventTimeReference.encode(buffer, 1);
            buffer.writeClosingTag(ACCESS_EVENT_TAG);
        }
    }

    /**
     * Only timeDelay, on tag 0.
     */
    record ChangeOfDiscreteValue(UnsignedInteger timeDelay) implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(CHANGE_OF_DISCRETE_VALUE_TAG);
            timeDelay.encode(buffer, 0);
            buffer.writeClosingTag(CHANGE_OF_DISCRETE_VALUE_TAG);
        }
    }

    /**
     * Carries no fields, so it encodes as an empty pair of tag 20, and decode reads nothing
     * between the two tags.
     */
    record None() implements EventParameter {
        @Override
        public void encode(final EncodeBuffer buffer) {
            buffer.writeOpeningTag(NONE_TAG);
            buffer.writeClosingTag(NONE_TAG);
        }
    }

    /**
     * Unknown EventParameter variant preserved as raw opening/closing bracketed content.
     */
    record Unknown(int tagNumber, byte[] content) implements EventParameter {
        /**
         * Rejects null content with IllegalArgumentException and keeps a private clone, so the
         * caller can change its array later without altering this record.
         */
        public Unknown {
            if (content == null) {
                throw new IllegalArgumentException("Unknown EventParameter content cannot be null");
            }
            content = content.clone();
        }

        /**
         * Returns a fresh clone on every call, so callers cannot modify the stored bytes through
         * the accessor.
         */
        public byte[] content() {
            return content.clone();
        }

        /**
         * A record's generated equals would compare the array references. Arrays.equals compares
         * contents instead, so two Unknowns with the same tag and bytes are equal.
         */
        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof Unknown that
                    && tagNumber == that.tagNumber
                    && Arrays.equals(content, that.content);
        }

        @Override
        public int hashCode() {
            // Uses the same two inputs as equals, so equal objects hash alike. Example: tag 7 with
            // content {5} gives Arrays.hashCode 31*1+5 = 36, so the result is 31*7+36 = 253.
            return 31 * tagNumber + Arrays.hashCode(content);
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // Wraps the stored bytes in tags of the same number, so the content must not already
            // include that outer pair or the pair would be written twice.
            buffer.writeOpeningTag(tagNumber);
            buffer.writeBytes(content);
            buffer.writeClosingTag(tagNumber);
        }
    }

    /** Decodes any EventParameter variant, including the unknown fallback. */
    static EventParameter decode(final DecodeBuffer buffer) {
        // Precondition: the buffer is positioned at the variant's outer opening tag. peekTag only
        // inspects that tag, so each case can then consume it with requireOpeningTag, which also
        // checks the number.
        final Tag tag = buffer.peekTag();
        // An application tag, a primitive context tag or a closing tag cannot start a variant, so
        // each of these throws BacnetParseException.
        if (!tag.isContextSpecific() || !tag.opening()) {
            throw new BacnetParseException("Expected opening context tag for EventParameter but got " + tag);
        }

        // Every known case takes the same three steps: consume opening tag N, decode the fields,
        // consume closing tag N. If a helper stops early or reads too far, the buffer is not at
        // closing tag N and requireClosingTag does not find it.
        return switch (tag.number()) {
            case CHANGE_OF_BITSTRING_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_BITSTRING_TAG);
                final ChangeOfBitstring result = decodeChangeOfBitstring(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_BITSTRING_TAG);
                yield result;
            }
            case CHANGE_OF_STATE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_STATE_TAG);
                final ChangeOfState result = decodeChangeOfState(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_STATE_TAG);
                yield result;
            }
            case CHANGE_OF_VALUE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_VALUE_TAG);
                final ChangeOfValue result = decodeChangeOfValue(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_VALUE_TAG);
                yield result;
            }
            case COMMAND_FAILURE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, COMMAND_FAILURE_TAG);
                final CommandFailure result = decodeCommandFailure(buffer);
                ConstructedTags.requireClosingTag(buffer, COMMAND_FAILURE_TAG);
                yield result;
            }
            case FLOATING_LIMIT_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, FLOATING_LIMIT_TAG);
                final FloatingLimit result = decodeFloatingLimit(buffer);
                ConstructedTags.requireClosingTag(buffer, FLOATING_LIMIT_TAG);
                yield result;
            }
            case OUT_OF_RANGE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, OUT_OF_RANGE_TAG);
                final OutOfRange result = decodeOutOfRange(buffer);
                ConstructedTags.requireClosingTag(buffer, OUT_OF_RANGE_TAG);
                yield result;
            }
            case COMPLEX_EVENT_TYPE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, COMPLEX_EVENT_TYPE_TAG);
                final ComplexEventType result = decodeComplexEventType(buffer);
                ConstructedTags.requireClosingTag(buffer, COMPLEX_EVENT_TYPE_TAG);
                yield result;
            }
            // Case labels follow the tag numbers, which is why tag 8 comes here, between
            // COMPLEX_EVENT_TYPE_TAG and EXTENDED_TAG.
            case CHANGE_OF_LIFE_SAFETY_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_LIFE_SAFETY_TAG);
                final ChangeOfLifeSafety result = decodeChangeOfLifeSafety(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_LIFE_SAFETY_TAG);
                yield result;
            }
            case EXTENDED_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, EXTENDED_TAG);
                final Extended result = decodeExtended(buffer);
                ConstructedTags.requireClosingTag(buffer, EXTENDED_TAG);
                yield result;
            }
            case BUFFER_READY_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, BUFFER_READY_TAG);
                final BufferReady result = decodeBufferReady(buffer);
                ConstructedTags.requireClosingTag(buffer, BUFFER_READY_TAG);
                yield result;
            }
            case UNSIGNED_RANGE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, UNSIGNED_RANGE_TAG);
                final UnsignedRange result = decodeUnsignedRange(buffer);
                ConstructedTags.requireClosingTag(buffer, UNSIGNED_RANGE_TAG);
                yield result;
            }
            case ACCESS_EVENT_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, ACCESS_EVENT_TAG);
                final AccessEvent result = decodeAccessEvent(buffer);
                ConstructedTags.requireClosingTag(buffer, ACCESS_EVENT_TAG);
                yield result;
            }
            case DOUBLE_OUT_OF_RANGE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, DOUBLE_OUT_OF_RANGE_TAG);
                final DoubleOutOfRange result = decodeDoubleOutOfRange(buffer);
                ConstructedTags.requireClosingTag(buffer, DOUBLE_OUT_OF_RANGE_TAG);
                yield result;
            }
            case SIGNED_OUT_OF_RANGE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, SIGNED_OUT_OF_RANGE_TAG);
                final SignedOutOfRange result = decodeSignedOutOfRange(buffer);
                ConstructedTags.requireClosingTag(buffer, SIGNED_OUT_OF_RANGE_TAG);
                yield result;
            }
            case UNSIGNED_OUT_OF_RANGE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, UNSIGNED_OUT_OF_RANGE_TAG);
                final UnsignedOutOfRange result = decodeUnsignedOutOfRange(buffer);
                ConstructedTags.requireClosingTag(buffer, UNSIGNED_OUT_OF_RANGE_TAG);
                yield result;
            }
            case CHANGE_OF_CHARACTER_STRING_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_CHARACTER_STRING_TAG);
                final ChangeOfCharacterString result = decodeChangeOfCharacterString(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_CHARACTER_STRING_TAG);
                yield result;
            }
            case CHANGE_OF_STATUS_FLAGS_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_STATUS_FLAGS_TAG);
                final ChangeOfStatusFlags result = decodeChangeOfStatusFlags(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_STATUS_FLAGS_TAG);
                yield result;
            }
            case CHANGE_OF_RELIABILITY_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_RELIABILITY_TAG);
                final ChangeOfReliability result = decodeChangeOfReliability(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_RELIABILITY_TAG);
                yield result;
            }
            case NONE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, NONE_TAG);
                // None has no helper because nothing lies between its tags.
                final None result = new None();
                ConstructedTags.requireClosingTag(buffer, NONE_TAG);
                yield result;
            }
            case CHANGE_OF_DISCRETE_VALUE_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_DISCRETE_VALUE_TAG);
                final ChangeOfDiscreteValue result = decodeChangeOfDiscreteValue(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_DISCRETE_VALUE_TAG);
                yield result;
            }
            case CHANGE_OF_TIMER_TAG -> {
                ConstructedTags.requireOpeningTag(buffer, CHANGE_OF_TIMER_TAG);
                final ChangeOfTimer result = decodeChangeOfTimer(buffer);
                ConstructedTags.requireClosingTag(buffer, CHANGE_OF_TIMER_TAG);
                yield result;
            }
            // Any other number, such as 7 or 12, is read as raw bracketed bytes with
            // readRawBracketedContent and kept in Unknown instead of throwing. Unrecognised
            // variants therefore still decode and can be encoded again.
            default -> new Unknown(tag.number(), buffer.readRawBracketedContent(tag.number()));
        };
    }

    /**
     * Called after the outer opening tag has been consumed. Reads timeDelay and bitmask as
     * primitives on tags 0 and 1, then the list in bracket 2.
     */
    private static ChangeOfBitstring decodeChangeOfBitstring(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        final BitString bitmask = BitString.decode(buffer, 1);
        ConstructedTags.requireOpeningTag(buffer, 2);
        final List<BitString> alarmValues = new java.util.ArrayList<>();
        // Loops until the next tag is a closing tag of any number; requireClosingTag then checks
        // that it is 2. Example: opening 2, two bit strings, closing 2 gives a two-element list,
        // while opening 2 followed directly by closing 2 gives an empty list.
        while (!buffer.peekTag().closing()) {
            alarmValues.add(BitString.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 2);
        // The record constructor copies this ArrayList into an unmodifiable list.
        return new ChangeOfBitstring(timeDelay, bitmask, alarmValues);
    }

    private static ChangeOfState decodeChangeOfState(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        ConstructedTags.requireOpeningTag(buffer, 1);
        final List<PropertyState> alarmValues = new java.util.ArrayList<>();
        // Each PropertyState.decode consumes one whole element, so the loop peeks only at element
        // boundaries.
        while (!buffer.peekTag().closing()) {
            alarmValues.add(PropertyState.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 1);
        return new ChangeOfState(timeDelay, alarmValues);
    }

    private static ChangeOfValue decodeChangeOfValue(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        ConstructedTags.requireOpeningTag(buffer, 1);
        // CovCriteria.decode throws if bracket 1 is empty or holds a criterion tag other than 0 or
        // 1.
        final ChangeOfValue.CovCriteria covCriteria = ChangeOfValue.CovCriteria.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, 1);
        return new ChangeOfValue(timeDelay, covCriteria);
    }

    private static CommandFailure decodeCommandFailure(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        // The reference decoder is given tag 1 and reads its own tags.
        final ObjectPropertyReference feedbackValue = ObjectPropertyReference.decode(buffer, 1);
        return new CommandFailure(timeDelay, feedbackValue);
    }

    private static FloatingLimit decodeFloatingLimit(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        final ObjectPropertyReference setpointReference = ObjectPropertyReference.decode(buffer, 1);
        // The three Real fields are read on tags 2, 3 and 4, the same numbers FloatingLimit.encode
        // writes.
        final Real lowDiffLimit = Real.decode(buffer, 2);
        final Real highDiffLimit = Real.decode(buffer, 3);
        final Real deadband = Real.decode(buffer, 4);
        return new FloatingLimit(timeDelay, setpointReference, lowDiffLimit, highDiffLimit, deadband);
    }

    private static OutOfRange decodeOutOfRange(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        final Real lowLimit = Real.decode(buffer, 1);
        final Real highLimit = Real.decode(buffer, 2);
        final Real deadband = Real.decode(buffer, 3);
        return new OutOfRange(timeDelay, lowLimit, highLimit, deadband);
    }

    /**
     * With no timeDelay, bracket 0 is the first thing after the outer tag.
     */
    private static ComplexEventType decodeComplexEventType(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, 0);
        final List<PropertyValue> propertyValues = new java.util.ArrayList<>();
        while (!buffer.peekTag().closing()) {
            propertyValues.add(PropertyValue.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 0);
        return new ComplexEventType(propertyValues);
    }

    private static Extended decodeExtended(final DecodeBuffer buffer) {
        final UnsignedInteger vendorId = UnsignedInteger.decode(buffer, 0);
        final UnsignedInteger extendedEventType = UnsignedInteger.decode(buffer, 1);
        ConstructedTags.requireOpeningTag(buffer, 2);
        final List<ApplicationValue> parameters = new java.util.ArrayList<>();
        // Each pass reads one value, and the loop stops at the first closing tag whatever its
        // number; requireClosingTag then checks for 2.
        while (!buffer.peekTag().closing()) {
            parameters.add(ApplicationValue.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 2);
        return new Extended(vendorId, extendedEventType, parameters);
    }

    private static BufferReady decodeBufferReady(final DecodeBuffer buffer) {
        final UnsignedInteger notificationThreshold = UnsignedInteger.decode(buffer, 0);
        // Reads the two counters in the order BufferReady.encode writes them: tag 0, then tag 1.
        final UnsignedInteger previousNotificationCount = UnsignedInteger.decode(buffer, 1);
        return new BufferReady(notificationThreshold, previousNotificationCount);
    }

    private static UnsignedRange decodeUnsignedRange(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        final UnsignedInteger lowLimit = UnsignedInteger.decode(buffer, 1);
        final UnsignedInteger highLimit = UnsignedInteger.decode(buffer, 2);
        return new UnsignedRange(timeDelay, lowLimit, highLimit);
    }

    private static io.raldenia.edge.bacnet.type.constructed.EventParameter.UnsignedOutOfRange decodeUnsignedOutOfRange(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        final UnsignedInteger lowLimit = UnsignedInteger.decode(buffer, 1);
        final UnsignedInteger highLimit = UnsignedInteger.decode(buffer, 2);
        final UnsignedInteger deadband = UnsignedInteger.decode(buffer, 3);
        return new UnsignedOutOfRange(timeDelay, lowLimit, highLimit, deadband);
    }

    private static io.raldenia.edge.bacnet.type.constructed.EventParameter.DoubleOutOfRange decodeDoubleOutOfRange(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        final BacnetDouble lowLimit = BacnetDouble.decode(buffer, 1);
        final BacnetDouble highLimit = BacnetDouble.decode(buffer, 2);
        final BacnetDouble deadband = BacnetDouble.decode(buffer, 3);
        return new DoubleOutOfRange(timeDelay, lowLimit, highLimit, deadband);
    }

    private static io.raldenia.edge.bacnet.type.constructed.EventParameter.SignedOutOfRange decodeSignedOutOfRange(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        final SignedInteger lowLimit = SignedInteger.decode(buffer, 1);
        final SignedInteger highLimit = SignedInteger.decode(buffer, 2);
        final UnsignedInteger deadband = UnsignedInteger.decode(buffer, 3);
        return new SignedOutOfRange(timeDelay, lowLimit, highLimit, deadband);
    }

    private static ChangeOfCharacterString decodeChangeOfCharacterString(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        ConstructedTags.requireOpeningTag(buffer, 1);
        final List<CharacterString> alarmValues = new java.util.ArrayList<>();
        // Strings are read without a context number until the closing tag is peeked, mirroring the
        // one-argument encode.
        while (!buffer.peekTag().closing()) {
            alarmValues.add(CharacterString.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 1);
        return new ChangeOfCharacterString(timeDelay, alarmValues);
    }

    private static ChangeOfStatusFlags decodeChangeOfStatusFlags(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        // selectedFlags is a single primitive on tag 1, so no bracket is consumed.
        final BitString selectedFlags = BitString.decode(buffer, 1);
        return new ChangeOfStatusFlags(timeDelay, selectedFlags);
    }

    private static ChangeOfReliability decodeChangeOfReliability(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        ConstructedTags.requireOpeningTag(buffer, 1);
        final List<Reliability> selectedReliabilities = new java.util.ArrayList<>();
        // Each pass reads one Reliability value; an immediately closing bracket gives an empty
        // list.
        while (!buffer.peekTag().closing()) {
            selectedReliabilities.add(Reliability.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 1);
        return new ChangeOfReliability(timeDelay, selectedReliabilities);
    }

    private static ChangeOfTimer decodeChangeOfTimer(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        ConstructedTags.requireOpeningTag(buffer, 1);
        final List<Enumerated> alarmValues = new java.util.ArrayList<>();
        // The list loop must reach closing tag 1 before tag 2 is read, because updateTimeReference
        // follows the bracket.
        while (!buffer.peekTag().closing()) {
            alarmValues.add(Enumerated.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, 1);
        final DeviceObjectPropertyReference updateTimeReference = DeviceObjectPropertyReference.decode(buffer, 2);
        return new ChangeOfTimer(timeDelay, alarmValues, updateTimeReference);
    }

    private static ChangeOfLifeSafety decodeChangeOfLifeSafety(final DecodeBuffer buffer) {
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        // decodeBracketed is given bracket numbers 1 and 2 in the same order that encode writes
        // them, so the first list becomes lifeSafetyAlarmValues and the second becomes
        // alarmValues.
        final List<LifeSafetyState> lifeSafetyAlarmValues =
                SequenceOf.decodeBracketed(buffer, 1, LifeSafetyState::decode);
        final List<LifeSafetyState> alarmValues =
                SequenceOf.decodeBracketed(buffer, 2, LifeSafetyState::decode);
        final DeviceObjectPropertyReference modePropertyReference = DeviceObjectPropertyReference.decode(buffer, 3);
        return new ChangeOfLifeSafety(timeDelay, lifeSafetyAlarmValues, alarmValues, modePropertyReference);
    }

    private static AccessEvent decodeAccessEvent(final DecodeBuffer buffer) {
        // The fully qualified method reference selects the enumerated AccessEvent decoder rather
        // than this record.
        final List<io.raldenia.edge.bacnet.type.enumerated.AccessEvent> accessEvents =
                SequenceOf.decodeBracketed(buffer, 0, io.raldenia.edge.bacnet.type.enumerated.AccessEvent::decode);
        // The time reference on tag 1 is read only after the tag-0 list has been consumed.
        final DeviceObjectPropertyReference accessEventTimeReference = DeviceObjectPropertyReference.decode(buffer, 1);
        return new AccessEvent(accessEvents, accessEventTimeReference);
    }

    private static ChangeOfDiscreteValue decodeChangeOfDiscreteValue(final DecodeBuffer buffer) {
        // Only timeDelay lies between the outer tags, so the helper reads just tag 0.
        final UnsignedInteger timeDelay = UnsignedInteger.decode(buffer, 0);
        return new ChangeOfDiscreteValue(timeDelay);
    }
}
