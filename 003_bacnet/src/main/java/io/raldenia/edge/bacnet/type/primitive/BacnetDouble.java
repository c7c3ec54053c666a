/*
 * Reads and writes a 64-bit floating-point number as a tagged BACnet value. Encoding writes a tag
 * of length 8, then the value's IEEE 754 bit pattern as an 8-octet unsigned integer. Decoding
 * reads a tag, checks it with requireValidTag, and only then reads the 8 octets back into a
 * double. The application and context forms share the same content layout and differ only in tag
 * class and number.
 */
package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * A BACnet Double. Encoded as exactly {@value ENCODED_LENGTH} content octets (an IEEE 754 64-bit
 * floating-point number).
 */
public record BacnetDouble(double value) implements Encodable {

    /** Application tag number of the Double data type. */
    public static final int APPLICATION_TAG_NUMBER = 5;

    /** The number of content octets in a Double. */
    private static final int ENCODED_LENGTH = 8;

    @Override
    public void encode(EncodeBuffer buffer) {
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, ENCODED_LENGTH);
        // doubleToLongBits maps every NaN to one canonical bit pattern, so NaN payloads do not
        // survive a round trip; -0.0 and the infinities keep their exact bits.
        buffer.writeUnsignedInt(Double.doubleToLongBits(value), ENCODED_LENGTH);
    }

    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, ENCODED_LENGTH);
        buffer.writeUnsignedInt(Double.doubleToLongBits(value), ENCODED_LENGTH);
    }

    /** Decodes an application-tagged Double. */
    public static BacnetDouble decode(DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        // The tag is validated before any content is read, so a mismatched tag throws with the 8
        // content octets still unread.
        return new BacnetDouble(Double.longBitsToDouble(buffer.readUnsignedInt(ENCODED_LENGTH)));
    }

    /** Decodes a context-tagged Double. */
    public static BacnetDouble decode(DecodeBuffer buffer, int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return new BacnetDouble(Double.longBitsToDouble(buffer.readUnsignedInt(ENCODED_LENGTH)));
    }

    /**
     * Any length other than 8 is rejected, for example a tag declaring 4 content octets.
     */
    private static void requireValidTag(Tag tag, TagClass expectedClass, int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Double tag (class=" + expectedClass + ", number=" + expectedNumber + ") but got " + tag);
        }
        if (tag.length() != ENCODED_LENGTH) {
            throw new BacnetParseException("Double value must have length " + ENCODED_LENGTH + ", got " + tag.length());
        }
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
