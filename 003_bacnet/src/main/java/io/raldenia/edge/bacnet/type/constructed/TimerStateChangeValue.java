/*
 * Models a timer's state-change value as a choice between thirteen application-tagged primitives
 * and four context-tagged alternatives. Each variant record writes itself: the first thirteen use
 * untagged (application) encoding, and the last four use context tags 0 to 3. decode peeks the
 * leading tag and selects the variant first by tag class, then by number, so the same number can
 * mean two different things. For example, context tag 2 yields a DateTimeValue, while application
 * tag 2 yields an UnsignedIntegerValue.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.AmbiguousValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetDouble;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * Sealed CHOICE type for TimerStateChangeValue.
 *
 * <p>Either an application-tagged primitive value (tags 0..12) or one of the
 * context-tagged alternatives: a null [0], an {@link AmbiguousValue} [1],
 * a {@link DateTime} [2] or a {@link LightingCommand} [3].
 */
public sealed interface TimerStateChangeValue extends Encodable
        permits TimerStateChangeValue.NullValue,
                TimerStateChangeValue.BooleanValue,
                TimerStateChangeValue.UnsignedIntegerValue,
                TimerStateChangeValue.SignedIntegerValue,
                TimerStateChangeValue.RealValue,
                TimerStateChangeValue.DoubleValue,
                TimerStateChangeValue.OctetStringValue,
                TimerStateChangeValue.CharacterStringValue,
                TimerStateChangeValue.BitStringValue,
                TimerStateChangeValue.EnumeratedValue,
                TimerStateChangeValue.DateValue,
                TimerStateChangeValue.TimeValue,
                TimerStateChangeValue.ObjectIdentifierValue,
                TimerStateChangeValue.ContextNullValue,
                TimerStateChangeValue.AmbiguousValueAlternative,
                TimerStateChangeValue.DateTimeValue,
                TimerStateChangeValue.LightingCommandValue {

    /**
     * The context variants' encode methods and the decode calls pass the literals 0 to 3 rather
     * than these constants, so a change to a constant must also be made to those literals.
     */
    int CONTEXT_NULL_TAG = 0; // BACnetNULL
    int AMBIGUOUS_VALUE_TAG = 1; // AmbiguousValue
    int DATE_TIME_TAG = 2; // DateTime
    int LIGHTING_COMMAND_TAG = 3; // LightingCommand

    /**
     * Restating encode as abstract makes every variant supply its own single-argument encoder.
     */
    @Override
    void encode(EncodeBuffer buffer);

    // application tagged variants

    record NullValue() implements TimerStateChangeValue {
        /**
         * Written with application tagging; decode maps application tag 0 back to this variant,
         * which keeps it distinct from ContextNullValue.
         */
        @Override
        public void encode(EncodeBuffer buffer) {
            BacnetNull.INSTANCE.encode(buffer);
        }
    }

    /**
     * This and the next four variants store plain Java values and wrap them in the primitive type
     * only while encoding; decode unwraps them again with value().
     */
    record BooleanValue(boolean value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            new BacnetBoolean(value).encode(buffer);
        }
    }

    /**
     * The long is passed unchanged to UnsignedInteger, so any range check for an unsigned value
     * happens there and not here.
     */
    record UnsignedIntegerValue(long value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            new UnsignedInteger(value).encode(buffer);
        }
    }

    record SignedIntegerValue(long value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            new SignedInteger(value).encode(buffer);
        }
    }

    record RealValue(float value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            new Real(value).encode(buffer);
        }
    }

    record DoubleValue(double value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            new BacnetDouble(value).encode(buffer);
        }
    }

    /**
     * From this variant through ObjectIdentifierValue, the primitive object is held as decoded and
     * re-encoded as is, without unwrapping.
     */
    record OctetStringValue(OctetString value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    record CharacterStringValue(CharacterString value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    record BitStringValue(BitString value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    record EnumeratedValue(Enumerated value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    record DateValue(BacnetDate value)
            implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    /**
     * Inside this interface, the name TimeValue means this nested record, not the constructed
     * TimeValue record in the same package, so the decode switch's TimeValue resolves here.
     */
    record TimeValue(BacnetTime value)
            implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    record ObjectIdentifierValue(ObjectIdentifier value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    // context tagged alternatives

    /** BACnetNULL [0] — context-tagged. */
    record ContextNullValue() implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            // Identical in Java to NullValue; only the context tag 0 on the wire distinguishes
            // them.
            BacnetNull.INSTANCE.encode(buffer, 0);
        }
    }

    /** AmbiguousValue [1]. */
    record AmbiguousValueAlternative(AmbiguousValue value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            // Tag 1 is passed to AmbiguousValue's own tagged encoder, so how the tag wraps the
            // content is decided there.
            value.encode(buffer, 1);
        }
    }

    /** DateTime [2]. */
    record DateTimeValue(DateTime value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer, 2);
        }
    }

    /** LightingCommand [3]. */
    record LightingCommandValue(LightingCommand value) implements TimerStateChangeValue {
        @Override
        public void encode(EncodeBuffer buffer) {
            value.encode(buffer, 3);
        }
    }

    // polymorphic decode
    //
    // Dispatches by leading tag:
    //   * context-specific tag 0/1/2/3 -> ContextNull / AmbiguousValueAlternative /
    //     DateTimeValue / LightingCommandValue
    //   * application tags 0..12 -> matching primitive variant
    //
    // Anything else is a protocol error: throw BacnetParseException.

    /** Polymorphic decode helper; peeks the leading tag and dispatches to the right variant. */
    static TimerStateChangeValue decode(DecodeBuffer buffer) {
        // The tag is only peeked; each branch's decoder consumes it itself.
        Tag tag = buffer.peekTag();
        // Context tags must be checked first, because their numbers 0 to 3 overlap the application
        // tag numbers 0 to 12.
        if (tag.isContextSpecific()) {
            return switch (tag.number()) {
                case CONTEXT_NULL_TAG -> {
                    // The result is discarded; the call is needed to consume and validate the
                    // context null tag so that the buffer advances.
                    BacnetNull.decode(buffer, 0);
                    yield new ContextNullValue();
                }
                case AMBIGUOUS_VALUE_TAG ->
                        new AmbiguousValueAlternative(AmbiguousValue.decode(buffer, 1));
                case DATE_TIME_TAG -> new DateTimeValue(DateTime.decode(buffer, 2));
                case LIGHTING_COMMAND_TAG ->
                        new LightingCommandValue(LightingCommand.decode(buffer, 3));
                default ->
                        throw new BacnetParseException(
                                "Unexpected context tag in TimerStateChangeValue: " + tag);
            };
        }
        // Here the tag is application-class, and the numbers follow the order of the variant list,
        // 0 for null through 12 for object identifier.
        return switch (tag.number()) {
            case 0 -> {
                BacnetNull.decode(buffer);
                yield new NullValue();
            }
            case 1 ->
                    new BooleanValue(
                            BacnetBoolean.decode(buffer)
                                    .value());
            case 2 ->
                    new UnsignedIntegerValue(
                            UnsignedInteger.decode(buffer)
                                    .value());
            case 3 ->
                    new SignedIntegerValue(
                            SignedInteger.decode(buffer)
                                    .value());
            case 4 ->
                    new RealValue(
                            Real.decode(buffer).value());
            case 5 ->
                    new DoubleValue(
                            BacnetDouble.decode(buffer)
                                    .value());
            case 6 -> new OctetStringValue(OctetString.decode(buffer));
            case 7 -> new CharacterStringValue(CharacterString.decode(buffer));
            case 8 -> new BitStringValue(BitString.decode(buffer));
            case 9 -> new EnumeratedValue(Enumerated.decode(buffer));
            case 10 -> new DateValue(BacnetDate.decode(buffer));
            case 11 -> new TimeValue(BacnetTime.decode(buffer));
            case 12 -> new ObjectIdentifierValue(ObjectIdentifier.decode(buffer));
            // Application tags above 12 are rejected, because this choice has no variant for them.
            default ->
                    throw new BacnetParseException(
                            "Unexpected application tag in TimerStateChangeValue: " + tag);
        };
    }
}
