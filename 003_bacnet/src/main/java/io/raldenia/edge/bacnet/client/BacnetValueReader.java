package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodedValue;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.constructed.PriorityValue;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes BACnet application-encoded property values into the {@link Encodable} values modelling
 * them, with helpers to describe a value's datatype and render it for display. It is the
 * read-direction counterpart of {@link BacnetValueWriter} and a pure utility: every method is
 * stateless, the class has a private constructor and cannot be instantiated.
 */
public final class BacnetValueReader {

    private BacnetValueReader() {
        // utility class, no instances
    }

    /**
     * Decodes a BACnet property value from its raw application-encoded bytes.
     *
     * <p>Peeks the leading application tag and dispatches to the matching primitive type: null,
     * boolean, unsigned/signed integer, real, double, octet string, character string, bit string,
     * enumerated, date, time or object identifier.
     *
     * @param propertyValue the raw application-encoded value bytes
     * @return the decoded value
     * @throws BacnetParseException if the leading tag is not a primitive application tag or is an
     *                              unsupported type number
     */
    public static Encodable decode(final byte[] propertyValue) {
        return decode(DecodeBuffer.wrap(propertyValue));
    }

    /**
     * Decodes a single property value starting at the buffer's current position, dispatching on the
     * leading tag as in {@link #decode(byte[])}, and advances the buffer past that value.
     *
     * @param buffer the buffer positioned at the value
     * @return the decoded value
     * @throws BacnetParseException if the leading tag is not a primitive application tag or is an unsupported type number
     */
    public static Encodable decode(final DecodeBuffer buffer) {
        // The tag is peeked, not read, so the chosen decoder starts at the tag and reads it
        // itself, which moves the buffer past the whole value.
        Tag tag = buffer.peekTag();
        // Opening or closing tags and context-tagged values are refused here. Values wrapped in
        // context tags have to go through decodeAll.
        if (!tag.isPrimitive() || tag.tagClass() != TagClass.APPLICATION) {
            throw new BacnetParseException("Expected a primitive application-tagged value but got " + tag);
        }
        // Application tag numbers: 0 null, 1 boolean, 2 unsigned, 3 signed, 4 real, 5 double,
        // 6 octet string, 7 character string, 8 bit string, 9 enumerated, 10 date, 11 time,
        // 12 object identifier.
        return switch (tag.number()) {
            case 0 -> BacnetNull.decode(buffer);
            case 1 -> BacnetBoolean.decode(buffer);
            case 2 -> UnsignedInteger.decode(buffer);
            case 3 -> SignedInteger.decode(buffer);
            case 4 -> Real.decode(buffer);
            case 5 -> BacnetDouble.decode(buffer);
            case 6 -> OctetString.decode(buffer);
            case 7 -> CharacterString.decode(buffer);
            case 8 -> BitString.decode(buffer);
            case 9 -> Enumerated.decode(buffer);
            case 10 -> BacnetDate.decode(buffer);
            case 11 -> BacnetTime.decode(buffer);
            case 12 -> ObjectIdentifier.decode(buffer);
            // Any tag number outside 0 to 12 lands here and throws; nothing is skipped.
            default -> throw new BacnetParseException("Unsupported application tag number for value decode: " + tag.number());
        };
    }

    /**
     * Decodes a concatenation of property values until the buffer is exhausted or a value cannot
     * be decoded. A primitive application value decodes as itself, a primitive context-tagged value
     * decodes as a {@link PriorityValue}, and an opening context tag has its bracketed content
     * captured whole as an {@link EncodedValue}. A malformed or unrecognised tail stops the sweep
     * and returns the items decoded so far rather than throwing.
     *
     * @param propertyValue the concatenated application-encoded values
     * @return the decoded values, in order (possibly empty)
     */
    public static List<Encodable> decodeAll(final byte[] propertyValue) {
        DecodeBuffer buffer = DecodeBuffer.wrap(propertyValue);
        List<Encodable> values = new ArrayList<>();
        // An empty array yields an empty list without reading anything.
        while (buffer.hasRemaining()) {
            try {
                Tag tag = buffer.peekTag();
                if (tag.isPrimitive() && tag.tagClass() == TagClass.APPLICATION) {
                    values.add(decode(buffer));
                } else if (tag.isPrimitive() && tag.tagClass() == TagClass.CONTEXT_SPECIFIC) {
                    values.add(PriorityValue.decode(buffer));
                } else if (tag.tagClass() == TagClass.CONTEXT_SPECIFIC && tag.opening()) {
                    // Keep the raw bracketed body so the value is still consumed.
                    values.add(new EncodedValue(buffer.readRawBracketedContent(tag.number())));
                } else {
                    // The sweep stops at the first unusable tag and keeps the items already
                    // decoded. Since the tag was only peeked, the buffer is left at the start of
                    // that value.
                    break;
                }
            } catch (BacnetParseException | IllegalArgumentException bad) {
                break;
            }
        }
        return values;
    }

    /**
     * A short human-readable name for {@code value}'s datatype, for describing a read value to a
     * caller. Returns {@code "Null"} for a null reference or a BACnet null.
     *
     * @param value the decoded value, or {@code null}
     * @return the datatype name
     */
    public static String describeType(final Encodable value) {
        // This test comes first because a pattern switch on a null value throws
        // NullPointerException.
        if (value == null) {
            return "Null";
        }
        return switch (value) {
            case BacnetNull ignored -> "Null";
            case BacnetBoolean ignored -> "Boolean";
            case UnsignedInteger ignored -> "Unsigned Integer";
            case SignedInteger ignored -> "Signed Integer";
            case Real ignored -> "Real";
            case BacnetDouble ignored -> "Double";
            case OctetString ignored -> "Octet String";
            case CharacterString ignored -> "Character String";
            case BitString ignored -> "Bit String";
            case Enumerated ignored -> "Enumerated";
            case BacnetDate ignored -> "Date";
            case BacnetTime ignored -> "Time";
            case ObjectIdentifier ignored -> "Object Identifier";
            // Any other Encodable, such as a PriorityValue or EncodedValue from decodeAll, is
            // named by its simple class name.
            default -> value.getClass().getSimpleName();
        };
    }

    /**
     * Renders a decoded BACnet value as display text by delegating to its {@code toString()}.
     *
     * @param value the decoded value, or {@code null}
     * @return a display string, or {@code null} for a {@code null} value
     */
    public static String toDisplayString(final Encodable value) {
        // A null value gives null, not the text "null".
        return value == null ? null : value.toString();
    }
}
