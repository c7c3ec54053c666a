/*
 * Wraps an ObjectPropertyReference that may be absent, writing NULL for absence and the
 * reference's untagged fields otherwise.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;

import java.util.Optional;

/** Optional object property reference. The BACnet NULL means "not present" when empty. */
public record OptionalPropertyReference(Optional<ObjectPropertyReference> value) implements Encodable {

    public OptionalPropertyReference {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
    }

    /** Absent value (NULL on the wire). */
    public OptionalPropertyReference() {
        this(Optional.empty());
    }

    /** Present value. */
    public OptionalPropertyReference(final ObjectPropertyReference value) {
        this(Optional.of(value));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Uses the one-argument encode of ObjectPropertyReference, so no opening or closing tags
        // surround the fields; this matches the one-argument decode below.
        value.ifPresentOrElse(v -> v.encode(buffer), () -> BacnetNull.INSTANCE.encode(buffer));
    }

    public static OptionalPropertyReference decode(final DecodeBuffer buffer) {
        final Tag tag = buffer.peekTag();
        // The reference starts with context tag 0, so requiring the application class keeps it
        // from being mistaken for NULL, which is application tag 0.
        if (tag.tagClass() == TagClass.APPLICATION && tag.number() == 0) {
            BacnetNull.decode(buffer);
            return new OptionalPropertyReference();
        }
        return new OptionalPropertyReference(ObjectPropertyReference.decode(buffer));
    }
}
