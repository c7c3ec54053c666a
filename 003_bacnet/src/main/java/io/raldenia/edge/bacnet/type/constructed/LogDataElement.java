package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * One element of a BACnet log-data list, a context-tagged CHOICE.
 *
 * <p>Each alternative stores the decoded inner type and is encoded again under its own
 * context tag number.
 */
public sealed interface LogDataElement extends Encodable permits
        LogDataElement.BooleanValue,
        LogDataElement.RealValue,
        LogDataElement.EnumeratedValue,
        LogDataElement.UnsignedValue,
        LogDataElement.SignedValue,
        LogDataElement.BitStringValue,
        LogDataElement.NullValue,
        LogDataElement.ErrorValue,
        LogDataElement.AmbiguousValue {

    /**
     * These numbers select each alternative on the wire, and decode and every encode use the same
     * constant. Renumbering one changes both directions and breaks exchange with other devices.
     */
    int BOOLEAN_VALUE_TAG = 0;
    int REAL_VALUE_TAG = 1;
    int ENUMERATED_VALUE_TAG = 2;
    int UNSIGNED_VALUE_TAG = 3;
    int SIGNED_VALUE_TAG = 4;
    int BITSTRING_VALUE_TAG = 5;
    int NULL_VALUE_TAG = 6;
    int ERROR_VALUE_TAG = 7;
    int AMBIGUOUS_VALUE_TAG = 8;

    /**
     * Encodes this element with its alternative's own context tag.
     */
    @Override
    void encode(EncodeBuffer buffer);

    /**
     * Decodes one alternative selected by the element's context tag.
     *
     * @param buffer cursor over one log-data element.
     * @return the selected alternative.
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException when the current tag is not
     *                                                        context-specific or selects an
     *                                                        unknown alternative.
     */
    static LogDataElement decode(final DecodeBuffer buffer) {
        // The tag is only peeked, not consumed. Each inner decode below gets the same number and
        // reads the tag itself.
        final Tag tag = buffer.peekTag();
        // An application-tagged value is rejected here rather than guessed at, since only the
        // context number says which alternative follows.
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("Expected context-specific LogDataElement tag, got " + tag);
        }
        // Any number outside zero to eight reaches the default branch and fails.
        return switch (tag.number()) {
            // The boolean, real, unsigned and signed alternatives keep only the unwrapped value.
            // The Enumerated and BitString alternatives keep the decoded object.
            case BOOLEAN_VALUE_TAG -> new BooleanValue(BacnetBoolean.decode(buffer, BOOLEAN_VALUE_TAG).value());
            case REAL_VALUE_TAG -> new RealValue(Real.decode(buffer, REAL_VALUE_TAG).value());
            case ENUMERATED_VALUE_TAG -> new EnumeratedValue(Enumerated.decode(buffer, ENUMERATED_VALUE_TAG));
            case UNSIGNED_VALUE_TAG -> new UnsignedValue(UnsignedInteger.decode(buffer, UNSIGNED_VALUE_TAG).value());
            case SIGNED_VALUE_TAG -> new SignedValue(SignedInteger.decode(buffer, SIGNED_VALUE_TAG).value());
            case BITSTRING_VALUE_TAG -> new BitStringValue(BitString.decode(buffer, BITSTRING_VALUE_TAG));
            // The null is decoded only so that its tag is consumed. The resulting NullValue
            // carries no data.
            case NULL_VALUE_TAG -> {
                BacnetNull.decode(buffer, NULL_VALUE_TAG);
                yield new NullValue();
            }
            case ERROR_VALUE_TAG -> new ErrorValue(BacnetError.decode(buffer, ERROR_VALUE_TAG));
            // The inner value keeps its own application type under context tag eight, so any
            // ApplicationValue fits here.
            case AMBIGUOUS_VALUE_TAG -> new AmbiguousValue(ApplicationValue.decode(buffer, AMBIGUOUS_VALUE_TAG));
            default -> throw new BacnetParseException("Unknown LogDataElement context tag " + tag.number());
        };
    }

    /** Context-tagged BACnet boolean log element. */
    record BooleanValue(boolean value) implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new BacnetBoolean(value).encode(buffer, BOOLEAN_VALUE_TAG);
        }
    }

    /** Context-tagged IEEE-754 single log element. */
    record RealValue(float value) implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Real(value).encode(buffer, REAL_VALUE_TAG);
        }
    }

    /** Context-tagged BACnet enumerated log element. */
    record EnumeratedValue(Enumerated value) implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // The stored Enumerated object is written back directly, with only the context tag
            // number supplied here.
            value.encode(buffer, ENUMERATED_VALUE_TAG);
        }
    }

    /** Context-tagged unsigned log element. */
    record UnsignedValue(long value) implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new UnsignedInteger(value).encode(buffer, UNSIGNED_VALUE_TAG);
        }
    }

    /** Context-tagged signed log element. */
    record SignedValue(long value) implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new SignedInteger(value).encode(buffer, SIGNED_VALUE_TAG);
        }
    }

    /** Context-tagged BACnet bit-string log element. */
    record BitStringValue(BitString value) implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, BITSTRING_VALUE_TAG);
        }
    }

    /** Context-tagged, empty BACnet null log element. */
    record NullValue() implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // A null has no content, so only the tag number distinguishes this element from the
            // others.
            BacnetNull.INSTANCE.encode(buffer, NULL_VALUE_TAG);
        }
    }

    /** BACnet error log element. */
    record ErrorValue(BacnetError value) implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, ERROR_VALUE_TAG);
        }
    }

    /** Application value log element, carried under context tag eight. */
    record AmbiguousValue(ApplicationValue value) implements LogDataElement {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Tag eight is the outer selector; the ApplicationValue decides how its own content is
            // written under it.
            value.encode(buffer, AMBIGUOUS_VALUE_TAG);
        }
    }
}
