/*
 * Models the choice of fault parameters as a sealed family of records. Each record except Null is
 * written as a constructed value bracketed by opening and closing context tags numbered by the tag
 * constants; Null is a primitive context-tagged null under tag 0. Encoding goes through each
 * record's encode. Decoding enters through the static decode, which peeks the next tag without
 * consuming it and dispatches on its number to a private per-choice decoder. That decoder reads
 * the bracket, the inner fields in order and the closing bracket. FaultExtendedParameter and
 * FaultNormalValue wrap the open-typed fields of the extended and out-of-range choices, and every
 * list field is stored as an unmodifiable copy.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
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
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;

public sealed interface FaultParameter extends Encodable permits
        FaultParameter.Null,
        FaultParameter.FaultCharacterString,
        FaultParameter.FaultExtended,
        FaultParameter.FaultLifeSafety,
        FaultParameter.FaultState,
        FaultParameter.FaultStatusFlags,
        FaultParameter.FaultOutOfRange,
        FaultParameter.FaultListed {

    /**
     * Choice tag numbers shared by encode and decode, so the tag a record writes is the one decode
     * dispatches on; for example, FaultOutOfRange writes opening tag 6 and decode routes tag 6 to
     * decodeFaultOutOfRange.
     */
    int NULL_TAG = 0;
    int FAULT_CHARACTER_STRING_TAG = 1;
    int FAULT_EXTENDED_TAG = 2;
    int FAULT_LIFE_SAFETY_TAG = 3;
    int FAULT_STATE_TAG = 4;
    int FAULT_STATUS_FLAGS_TAG = 5;
    int FAULT_OUT_OF_RANGE_TAG = 6;
    int FAULT_LISTED_TAG = 7;

    record Null() implements FaultParameter {
        @Override
        public void encode(EncodeBuffer buffer) {
            // Unlike the other choices, Null writes no opening or closing bracket, only a
            // context-tagged null with number 0, which is why decode handles tag 0 inline rather
            // than through a bracketed helper.
            BacnetNull.INSTANCE.encode(buffer, NULL_TAG);
        }
    }

    record FaultCharacterString(List<CharacterString> listOfFaultValues) implements FaultParameter {
        public FaultCharacterString {
            // The copy replaces the parameter before the field is assigned, so the stored list is
            // unmodifiable and later changes to the caller's list do not reach the record.
            listOfFaultValues = requireNonNullList(listOfFaultValues);
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            buffer.writeOpeningTag(FAULT_CHARACTER_STRING_TAG);
            // Inside the choice bracket the list sits under its own context tag 0, so the bytes
            // nest two constructed levels: tag 1 around tag 0 around the strings.
            SequenceOf.encodeBracketed(buffer, 0, listOfFaultValues);
            buffer.writeClosingTag(FAULT_CHARACTER_STRING_TAG);
        }
    }

    record FaultExtended(
            Unsigned16 vendorId,
            UnsignedInteger extendedFaultType,
            List<FaultExtendedParameter> parameters) implements FaultParameter {
        public FaultExtended {
            // Checks the two scalar fields here and leaves the list to requireNonNullList, which
            // both checks and copies it.
            if (vendorId == null || extendedFaultType == null) {
                throw new IllegalArgumentException("fields cannot be null");
            }
            parameters = requireNonNullList(parameters);
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            buffer.writeOpeningTag(FAULT_EXTENDED_TAG);
            // Field order 0, 1, 2 must match decodeFaultExtended, which reads the fields
            // positionally and expects exactly these context numbers.
            vendorId.encode(buffer, 0);
            extendedFaultType.encode(buffer, 1);
            SequenceOf.encodeBracketed(buffer, 2, parameters);
            buffer.writeClosingTag(FAULT_EXTENDED_TAG);
        }
    }

    record FaultLifeSafety(
            List<Enumerated> listOfFaultValues,
            DeviceObjectPropertyReference modePropertyReference) implements FaultParameter {
        public FaultLifeSafety {
            listOfFaultValues = requireNonNullList(listOfFaultValues);
            if (modePropertyReference == null) {
                throw new IllegalArgumentException("modePropertyReference cannot be null");
            }
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            buffer.writeOpeningTag(FAULT_LIFE_SAFETY_TAG);
            SequenceOf.encodeBracketed(buffer, 0, listOfFaultValues);
            // The property reference follows the value list at context tag 1;
            // decodeFaultLifeSafety reads them in this same order.
            modePropertyReference.encode(buffer, 1);
            buffer.writeClosingTag(FAULT_LIFE_SAFETY_TAG);
        }
    }

    record FaultState(List<PropertyStates> listOfFaultValues) implements FaultParameter {
        public FaultState {
            listOfFaultValues = requireNonNullList(listOfFaultValues);
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            buffer.writeOpeningTag(FAULT_STATE_TAG);
            SequenceOf.encodeBracketed(buffer, 0, listOfFaultValues);
            buffer.writeClosingTag(FAULT_STATE_TAG);
        }
    }

    record FaultStatusFlags(DeviceObjectPropertyReference statusFlagsReference) implements FaultParameter {
        public FaultStatusFlags {
            if (statusFlagsReference == null) {
                throw new IllegalArgumentException("statusFlagsReference cannot be null");
            }
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            buffer.writeOpeningTag(FAULT_STATUS_FLAGS_TAG);
            // Same shape as FaultListed, differing only in the outer choice tag, 5 here versus 7
            // there.
            statusFlagsReference.encode(buffer, 0);
            buffer.writeClosingTag(FAULT_STATUS_FLAGS_TAG);
        }
    }

    record FaultOutOfRange(
            FaultNormalValue minNormalValue,
            FaultNormalValue maxNormalValue) implements FaultParameter {
        public FaultOutOfRange {
            if (minNormalValue == null || maxNormalValue == null) {
                throw new IllegalArgumentException("fields cannot be null");
            }
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            buffer.writeOpeningTag(FAULT_OUT_OF_RANGE_TAG);
            // Min goes under context tag 0 and max under 1 inside the choice bracket; each bound
            // keeps its own application type, and since only nulls are checked, a Real min with an
            // UnsignedInteger max is accepted.
            minNormalValue.encode(buffer, 0);
            maxNormalValue.encode(buffer, 1);
            buffer.writeClosingTag(FAULT_OUT_OF_RANGE_TAG);
        }
    }

    record FaultListed(DeviceObjectPropertyReference faultListReference) implements FaultParameter {
        public FaultListed {
            if (faultListReference == null) {
                throw new IllegalArgumentException("faultListReference cannot be null");
            }
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            buffer.writeOpeningTag(FAULT_LISTED_TAG);
            faultListReference.encode(buffer, 0);
            buffer.writeClosingTag(FAULT_LISTED_TAG);
        }
    }

    /**
     * Holds one entry of the extended-fault parameter list: either an application-tagged primitive
     * or a device object property reference. The public constructors accept only those two kinds,
     * so value is always one of the two types that encode handles.
     */
    final class FaultExtendedParameter implements Encodable {
        private final Encodable value;

        /**
         * Single validation point that every public constructor reaches; a null value arriving
         * here throws IllegalArgumentException.
         */
        private FaultExtendedParameter(Encodable value) {
            if (value == null) {
                throw new IllegalArgumentException("value cannot be null");
            }
            this.value = value;
        }

        public FaultExtendedParameter(ApplicationValue value) {
            // The cast to Encodable selects the private constructor; without it this(value) would
            // resolve to this same overload, a recursive constructor call that does not compile.
            this((Encodable) value);
        }

        public FaultExtendedParameter(BacnetNull value) {
            // Each primitive overload wraps its argument with ApplicationValue.of, so it is stored
            // and later encoded with its application tag.
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(Real value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(UnsignedInteger value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(BacnetBoolean value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(SignedInteger value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(BacnetDouble value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(OctetString value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(CharacterString value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(BitString value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(Enumerated value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(BacnetDate value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(BacnetTime value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(ObjectIdentifier value) {
            this(ApplicationValue.of(value));
        }

        public FaultExtendedParameter(DeviceObjectPropertyReference value) {
            // A property reference is stored unwrapped, which is how encode tells it apart from
            // the application-value case.
            this((Encodable) value);
        }

        public Encodable value() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Equality and hashing both delegate to the wrapped value, keeping them consistent,
            // which the FaultExtended record relies on when comparing its parameter lists.
            return o instanceof FaultExtendedParameter other && value.equals(other.value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            // Application values carry their own tag and are written bare; a property reference
            // has no application tag and is written inside context tag 0, the marker decode looks
            // for.
            if (value instanceof ApplicationValue appValue) {
                appValue.encode(buffer);
            } else if (value instanceof DeviceObjectPropertyReference ref) {
                ref.encode(buffer, 0);
            } else {
                throw new IllegalStateException("Unsupported FaultExtendedParameter value: " + value.getClass());
            }
        }

        public static FaultExtendedParameter decode(DecodeBuffer buffer) {
            Tag next = buffer.peekTag();
            // An opening context tag 0 introduces a property reference; anything else is an application value.
            if (next.isContextSpecific() && next.number() == 0 && next.opening()) {
                // Passes context number 0 to match the tag 0 that encode writes around a
                // reference.
                return new FaultExtendedParameter(DeviceObjectPropertyReference.decode(buffer, 0));
            }
            return new FaultExtendedParameter(ApplicationValue.decode(buffer));
        }
    }

    /**
     * Wraps one bound of the out-of-range choice. It does not implement Encodable, because it is
     * always written under a caller-supplied context number: 0 for the minimum, 1 for the maximum.
     * The typed constructors cover Real, UnsignedInteger, BacnetDouble and SignedInteger, while
     * the ApplicationValue constructor accepts any application value without checking its type.
     */
    final class FaultNormalValue {
        private final ApplicationValue value;

        public FaultNormalValue(ApplicationValue value) {
            if (value == null) {
                throw new IllegalArgumentException("value cannot be null");
            }
            this.value = value;
        }

        public FaultNormalValue(Real value) {
            this(ApplicationValue.of(value));
        }

        public FaultNormalValue(UnsignedInteger value) {
            this(ApplicationValue.of(value));
        }

        public FaultNormalValue(BacnetDouble value) {
            this(ApplicationValue.of(value));
        }

        public FaultNormalValue(SignedInteger value) {
            this(ApplicationValue.of(value));
        }

        public ApplicationValue value() {
            return value;
        }

        public void encode(EncodeBuffer buffer, int contextTagNumber) {
            // Hands the context number to the application value so the bound is context-tagged;
            // decode passes the same number back to ApplicationValue.decode to read it.
            value.encode(buffer, contextTagNumber);
        }

        public static FaultNormalValue decode(DecodeBuffer buffer, int contextTagNumber) {
            return new FaultNormalValue(ApplicationValue.decode(buffer, contextTagNumber));
        }
    }

    static FaultParameter decode(DecodeBuffer buffer) {
        // Only peeks, leaving the tag for the chosen decoder, which reads it again either as the
        // null's context tag or as the opening bracket.
        Tag tag = buffer.peekTag();
        // Application-tagged data cannot start a choice, so it is rejected before the switch; an
        // unknown context number is rejected in the default branch, both with
        // BacnetParseException.
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("Expected context-specific FaultParameter tag but got " + tag);
        }
        return switch (tag.number()) {
            case NULL_TAG -> {
                BacnetNull.decode(buffer, NULL_TAG);
                yield new Null();
            }
            case FAULT_CHARACTER_STRING_TAG -> decodeFaultCharacterString(buffer);
            case FAULT_EXTENDED_TAG -> decodeFaultExtended(buffer);
            case FAULT_LIFE_SAFETY_TAG -> decodeFaultLifeSafety(buffer);
            case FAULT_STATE_TAG -> decodeFaultState(buffer);
            case FAULT_STATUS_FLAGS_TAG -> decodeFaultStatusFlags(buffer);
            case FAULT_OUT_OF_RANGE_TAG -> decodeFaultOutOfRange(buffer);
            case FAULT_LISTED_TAG -> decodeFaultListed(buffer);
            default -> throw new BacnetParseException("Unknown FaultParameter context tag " + tag.number());
        };
    }

    private static FaultCharacterString decodeFaultCharacterString(DecodeBuffer buffer) {
        // Each private decoder mirrors its record's encode: opening choice tag, fields in written
        // order, closing choice tag; the record constructor then validates again and copies any
        // list.
        ConstructedTags.requireOpeningTag(buffer, FAULT_CHARACTER_STRING_TAG);
        List<CharacterString> values = SequenceOf.decodeBracketed(buffer, 0, CharacterString::decode);
        ConstructedTags.requireClosingTag(buffer, FAULT_CHARACTER_STRING_TAG);
        return new FaultCharacterString(values);
    }

    private static FaultExtended decodeFaultExtended(DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, FAULT_EXTENDED_TAG);
        Unsigned16 vendorId = Unsigned16.decode(buffer, 0);
        UnsignedInteger extendedFaultType = UnsignedInteger.decode(buffer, 1);
        // Each element is decoded by FaultExtendedParameter.decode, which decides per element
        // whether it is a property reference or an application value.
        List<FaultExtendedParameter> parameters = SequenceOf.decodeBracketed(buffer, 2, FaultExtendedParameter::decode);
        ConstructedTags.requireClosingTag(buffer, FAULT_EXTENDED_TAG);
        return new FaultExtended(vendorId, extendedFaultType, parameters);
    }

    private static FaultLifeSafety decodeFaultLifeSafety(DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, FAULT_LIFE_SAFETY_TAG);
        List<Enumerated> values = SequenceOf.decodeBracketed(buffer, 0, Enumerated::decode);
        DeviceObjectPropertyReference ref = DeviceObjectPropertyReference.decode(buffer, 1);
        ConstructedTags.requireClosingTag(buffer, FAULT_LIFE_SAFETY_TAG);
        return new FaultLifeSafety(values, ref);
    }

    private static FaultState decodeFaultState(DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, FAULT_STATE_TAG);
        List<PropertyStates> values = SequenceOf.decodeBracketed(buffer, 0, PropertyStates::decode);
        ConstructedTags.requireClosingTag(buffer, FAULT_STATE_TAG);
        return new FaultState(values);
    }

    private static FaultStatusFlags decodeFaultStatusFlags(DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, FAULT_STATUS_FLAGS_TAG);
        DeviceObjectPropertyReference ref = DeviceObjectPropertyReference.decode(buffer, 0);
        ConstructedTags.requireClosingTag(buffer, FAULT_STATUS_FLAGS_TAG);
        return new FaultStatusFlags(ref);
    }

    private static FaultOutOfRange decodeFaultOutOfRange(DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, FAULT_OUT_OF_RANGE_TAG);
        // Bounds must appear in order, min under tag 0 then max under tag 1.
        FaultNormalValue min = FaultNormalValue.decode(buffer, 0);
        FaultNormalValue max = FaultNormalValue.decode(buffer, 1);
        ConstructedTags.requireClosingTag(buffer, FAULT_OUT_OF_RANGE_TAG);
        return new FaultOutOfRange(min, max);
    }

    private static FaultListed decodeFaultListed(DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, FAULT_LISTED_TAG);
        DeviceObjectPropertyReference ref = DeviceObjectPropertyReference.decode(buffer, 0);
        ConstructedTags.requireClosingTag(buffer, FAULT_LISTED_TAG);
        return new FaultListed(ref);
    }

    /**
     * Shared by the list-holding records: a null list throws IllegalArgumentException, and
     * List.copyOf throws NullPointerException for any null element and returns an unmodifiable
     * list.
     */
    private static <T> List<T> requireNonNullList(List<T> list) {
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        return List.copyOf(list);
    }
}
