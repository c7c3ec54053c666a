package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * A BACnet Boolean. In the application-tagged form its value is carried in the tag itself: the
 * tag <em>length</em> holds the truth value ({@code 0} = false, {@code 1} = true) and no content
 * octets follow. The context-tagged form uses a tag of length 1 followed by a single octet
 * holding the truth value.
 *
 * <p>Only the truth values {@code 0} and {@code 1} are supported; other values are rejected
 * during decoding.
 */
public record BacnetBoolean(boolean value) implements Encodable {

    /** Application tag number of the Boolean data type. */
    public static final int APPLICATION_TAG_NUMBER = 1;

    /** The canonical {@code true} instance. */
    public static final BacnetBoolean TRUE = new BacnetBoolean(true);

    /** The canonical {@code false} instance. */
    public static final BacnetBoolean FALSE = new BacnetBoolean(false);

    /**
     * The application form writes only the tag. The tag's length field is the truth value (0
     * false, 1 true), and no content octet follows.
     */
    @Override
    public void encode(EncodeBuffer buffer) {
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, value ? 1L : 0L);
    }

    /**
     * The context form cannot carry the value in its length, so it always declares length 1 and
     * writes the value as one octet.
     */
    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, 1L);
        buffer.writeByte(value ? 1 : 0);
    }

    /** Decodes an application-tagged Boolean. */
    public static BacnetBoolean decode(DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        if (!tag.isPrimitive()
                || tag.tagClass() != TagClass.APPLICATION
                || tag.number() != APPLICATION_TAG_NUMBER) {
            throw new BacnetParseException("Expected application-tagged Boolean but got " + tag);
        }
        // Here the tag length is the value, not a byte count, and no content is read. Any length
        // other than 0 or 1 fails in of.
        return of(tag.length());
    }

    /** Decodes a context-tagged Boolean. */
    public static BacnetBoolean decode(DecodeBuffer buffer, int contextTagNumber) {
        Tag tag = buffer.readTag();
        if (!tag.isPrimitive()
                || tag.tagClass() != TagClass.CONTEXT_SPECIFIC
                || tag.number() != contextTagNumber) {
            throw new BacnetParseException(
                    "Expected context-tagged Boolean (tag " + contextTagNumber + ") but got " + tag);
        }
        // The context form reads exactly one octet next, so any other declared length would leave
        // the read out of step with the data that follows.
        if (tag.length() != 1L) {
            throw new BacnetParseException("Context-tagged Boolean must have length 1, got " + tag.length());
        }
        return of(buffer.readUnsignedByte());
    }

    /**
     * Maps the raw value to the shared TRUE and FALSE constants, so decoding allocates nothing.
     * Values of 2 or more are rejected.
     */
    private static BacnetBoolean of(long rawValue) {
        if (rawValue == 0L) {
            return FALSE;
        }
        if (rawValue == 1L) {
            return TRUE;
        }
        throw new BacnetParseException("Boolean value must be 0 or 1, got " + rawValue);
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
