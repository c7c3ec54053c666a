package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

/**
 * A BACnet Null. It carries no data: only a tag with length zero. The type is a singleton because
 * there is a single value.
 */
public final class BacnetNull implements Encodable {

    /** Application tag number of the Null data type. */
    public static final int APPLICATION_TAG_NUMBER = 0;

    /** The single {@code Null} instance. */
    public static final BacnetNull INSTANCE = new BacnetNull();

    /**
     * The constructor is private so INSTANCE stays the only instance and identity comparison with
     * it is reliable.
     */
    private BacnetNull() {
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        // Only the tag is written. Length 0 means no content octets follow.
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, 0L);
    }

    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, 0L);
    }

    /** Decodes an application-tagged Null. */
    public static BacnetNull decode(DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        // Always returns the shared instance, since the tag is the entire encoding.
        return INSTANCE;
    }

    /** Decodes a context-tagged Null. */
    public static BacnetNull decode(DecodeBuffer buffer, int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return INSTANCE;
    }

    private static void requireValidTag(Tag tag, TagClass expectedClass, int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Null tag (class=" + expectedClass + ", number=" + expectedNumber + ") but got " + tag);
        }
        // Nothing is read after the tag, so a non-zero length would leave content octets in the
        // buffer for the next decoder.
        if (tag.length() != 0L) {
            throw new BacnetParseException("Null value must have zero length, got " + tag.length());
        }
    }

    @Override
    public String toString() {
        return "Null";
    }
}
