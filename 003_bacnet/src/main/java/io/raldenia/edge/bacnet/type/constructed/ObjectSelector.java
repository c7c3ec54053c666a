package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

/**
 * CHOICE of {@code null}, an object identifier (primitive ObjectIdentifier)
 * or an object type (enumerated ObjectType).
 */
public sealed interface ObjectSelector extends Encodable permits ObjectSelector.NullValue, ObjectSelector.ObjectValue, ObjectSelector.ObjectTypeValue {

    /** The null choice. */
    record NullValue() implements ObjectSelector {
        @Override
        public void encode(final EncodeBuffer buffer) {
            BacnetNull.INSTANCE.encode(buffer);
        }
    }

    /** A specific object identifier (primitive ObjectIdentifier application tag). */
    record ObjectValue(ObjectIdentifier object) implements ObjectSelector {
        @Override
        public void encode(final EncodeBuffer buffer) {
            object.encode(buffer);
        }
    }

    /** A specific object type (enumerated ObjectType application tag). */
    record ObjectTypeValue(ObjectType objectType) implements ObjectSelector {
        @Override
        public void encode(final EncodeBuffer buffer) {
            objectType.encode(buffer);
        }
    }

    /**
     * Decodes the CHOICE from the peeked application tag; the chosen branch's own decode
     * consumes the tag.
     */
    static ObjectSelector decode(final DecodeBuffer buffer) {
        // Only application tags reach the switch, so a context tag numbered 0, 9 or 12 is never
        // taken for a branch.
        final Tag tag = buffer.peekTag();
        if (tag.tagClass() != TagClass.APPLICATION) {
            throw new BacnetParseException("Expected application-tagged ObjectSelector but got " + tag);
        }
        // Cases are BACnet application tag numbers: 0 Null, 12 ObjectIdentifier and 9 Enumerated.
        // Any other number fails instead of being guessed.
        return switch (tag.number()) {
            case 0 -> {
                // The null tag is still consumed so the buffer moves past it, even though no value
                // is kept.
                BacnetNull.decode(buffer);
                yield new NullValue();
            }
            case 12 -> new ObjectValue(ObjectIdentifier.decode(buffer));
            case 9 -> new ObjectTypeValue(ObjectType.decode(buffer));
            default -> throw new BacnetParseException("Unexpected application tag " + tag.number()
                    + " for ObjectSelector");
        };
    }
}
