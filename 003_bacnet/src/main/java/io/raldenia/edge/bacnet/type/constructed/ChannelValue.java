package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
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
 * {@code Channel-Value} — a channel's current value. Application-tagged values are the
 * primitive choices (with {@code NULL} being the plain BACnet {@code NULL} application
 * value, tag 0); context-tagged values are the lighting command, XY color, and color
 * command choices.
 */
public sealed interface ChannelValue extends Encodable
        permits ChannelValue.NullValue, ChannelValue.BooleanValue, ChannelValue.UnsignedIntegerValue,
        ChannelValue.SignedIntegerValue, ChannelValue.RealValue, ChannelValue.DoubleValue,
        ChannelValue.OctetStringValue, ChannelValue.CharacterStringValue, ChannelValue.BitStringValue,
        ChannelValue.EnumeratedValue, ChannelValue.DateValue, ChannelValue.TimeValue,
        ChannelValue.ObjectIdentifierValue,
        ChannelValue.LightingCommandValue, ChannelValue.XyColorValue, ChannelValue.ColorCommandValue {

    /** Context tag for {@link LightingCommandValue} (the {@code CHOICE} option number). */
    int LIGHTING_COMMAND_TAG = 0;
    /** Context tag for {@link XyColorValue}. */
    int XY_COLOR_TAG = 1;
    /** Context tag for {@link ColorCommandValue}. */
    int COLOR_COMMAND_TAG = 2;

    /** Encodes this value. */
    @Override
    void encode(EncodeBuffer buffer);

    /**
     * Decodes a {@link ChannelValue}: the plain {@code NULL} value decodes to {@link NullValue};
     * the lighting command, XY color, and color command choices to their respective values.
     */
    static ChannelValue decode(final DecodeBuffer buffer) {
        // The tag is only peeked, so each branch's decoder reads it again. Context tags are
        // checked first because context numbers 0 to 2 share numbers with application tags 0 to 2;
        // context 0 is a lighting command, application 0 is NULL.
        final Tag tag = buffer.peekTag();
        if (tag.isContextSpecific()) {
            return switch (tag.number()) {
                // The three context choices are constructed, so each decoder expects an opening
                // tag and a closing tag with the choice number.
                case LIGHTING_COMMAND_TAG -> new LightingCommandValue(LightingCommand.decode(buffer, LIGHTING_COMMAND_TAG));
                case XY_COLOR_TAG -> new XyColorValue(XyColor.decode(buffer, XY_COLOR_TAG));
                case COLOR_COMMAND_TAG -> new ColorCommandValue(ColorCommand.decode(buffer, COLOR_COMMAND_TAG));
                // A context number outside 0 to 2 fails here and is never tried as an application
                // tag.
                default -> throw new BacnetParseException("Unexpected context tag in ChannelValue: " + tag);
            };
        }
        // Application tag numbers 0 to 12 map one to one onto the primitive choices; tag 13 and
        // above are rejected.
        return switch (tag.number()) {
            case 0 -> {
                // The decoded NULL is discarded, but it still has to be read so the buffer moves
                // past it.
                BacnetNull.decode(buffer);
                yield new NullValue();
            }
            // Boolean and numeric choices are stored as plain Java values; the other primitives
            // keep the decoded object itself.
            case 1 -> new BooleanValue(BacnetBoolean.decode(buffer).value());
            case 2 -> new UnsignedIntegerValue(UnsignedInteger.decode(buffer).value());
            case 3 -> new SignedIntegerValue(SignedInteger.decode(buffer).value());
            case 4 -> new RealValue(Real.decode(buffer).value());
            case 5 -> new DoubleValue(BacnetDouble.decode(buffer).value());
            case 6 -> new OctetStringValue(OctetString.decode(buffer));
            case 7 -> new CharacterStringValue(CharacterString.decode(buffer));
            case 8 -> new BitStringValue(BitString.decode(buffer));
            case 9 -> new EnumeratedValue(Enumerated.decode(buffer));
            case 10 -> new DateValue(BacnetDate.decode(buffer));
            case 11 -> new TimeValue(BacnetTime.decode(buffer));
            case 12 -> new ObjectIdentifierValue(ObjectIdentifier.decode(buffer));
            default -> throw new BacnetParseException("Unexpected application tag in ChannelValue: " + tag);
        };
    }

    /** The plain BACnet {@code NULL} value. */
    record NullValue() implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // This writes application tag 0, which decode maps back to NullValue.
            BacnetNull.INSTANCE.encode(buffer);
        }
    }

    /** A {@code BOOLEAN} value. */
    record BooleanValue(boolean value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new BacnetBoolean(value).encode(buffer);
        }
    }

    /** An {@code Unsigned} value. */
    record UnsignedIntegerValue(long value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new UnsignedInteger(value).encode(buffer);
        }
    }

    /** A {@code Signed} value. */
    record SignedIntegerValue(long value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new SignedInteger(value).encode(buffer);
        }
    }

    /** A {@code Real} value. */
    record RealValue(float value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Real(value).encode(buffer);
        }
    }

    /** A {@code Double} value. */
    record DoubleValue(double value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new BacnetDouble(value).encode(buffer);
        }
    }

    /** An {@code Octet String} value. */
    record OctetStringValue(OctetString value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    /** A {@code Character String} value. */
    record CharacterStringValue(CharacterString value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    /** A {@code Bit String} value. */
    record BitStringValue(BitString value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    /** An enumerated value. */
    record EnumeratedValue(Enumerated value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    /** A {@code Date} value. */
    record DateValue(BacnetDate value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    /** A {@code Time} value. */
    record TimeValue(BacnetTime value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    /** An {@code Object Identifier} value. */
    record ObjectIdentifierValue(ObjectIdentifier value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer);
        }
    }

    /** A {@code Lighting-Command} value. */
    record LightingCommandValue(LightingCommand value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Encode and decode must use the same choice constant, or a value written here will
            // decode as a different choice.
            value.encode(buffer, LIGHTING_COMMAND_TAG);
        }
    }

    /** An {@code XY-Color} value. */
    record XyColorValue(XyColor value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, XY_COLOR_TAG);
        }
    }

    /** A {@code Color-Command} value. */
    record ColorCommandValue(ColorCommand value) implements ChannelValue {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, COLOR_COMMAND_TAG);
        }
    }
}
