/*
 * Represents where a value came from: nothing, a device object reference, or an address. Each
 * alternative is written under its own context tag 0, 1 or 2. decode peeks the leading tag,
 * rejects any application-tagged data, and hands the buffer to the decoder for the matching
 * alternative, which consumes the tag.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;

/**
 * BACnetValueSource choice.
 *
 * <p>Identifies the origin of a value: none, a device object reference, or an address.
 */
public sealed interface ValueSource extends Encodable
        permits ValueSource.None,
                ValueSource.ObjectReference,
                ValueSource.AddressValue {

    /**
     * These context numbers are shared by encode and decode, so the two stay in step whenever one
     * changes.
     */
    int NONE_TAG = 0;
    int OBJECT_REFERENCE_TAG = 1;
    int ADDRESS_TAG = 2;

    record None() implements ValueSource {
        @Override
        public void encode(EncodeBuffer buffer) {
            // The None alternative carries no data, so a context-tagged null under tag 0 marks it
            // on the wire.
            BacnetNull.INSTANCE.encode(buffer, NONE_TAG);
        }
    }

    record ObjectReference(DeviceObjectReference reference) implements ValueSource {
        @Override
        public void encode(EncodeBuffer buffer) {
            reference.encode(buffer, OBJECT_REFERENCE_TAG);
        }
    }

    record AddressValue(Address address) implements ValueSource {
        @Override
        public void encode(EncodeBuffer buffer) {
            address.encode(buffer, ADDRESS_TAG);
        }
    }

    /**
     * The tag is peeked and not consumed, so each branch's decoder must read and check the same
     * tag again.
     */
    static ValueSource decode(DecodeBuffer buffer) {
        Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException(
                    "Expected context-tagged ValueSource but got " + tag);
        }
        return switch (tag.number()) {
            case NONE_TAG -> {
                // The decoded null is thrown away; this call only advances past the tag-0 element
                // so that the buffer is left after it.
                BacnetNull.decode(buffer, NONE_TAG);
                yield new None();
            }
            case OBJECT_REFERENCE_TAG ->
                    new ObjectReference(DeviceObjectReference.decode(buffer, OBJECT_REFERENCE_TAG));
            case ADDRESS_TAG -> new AddressValue(Address.decode(buffer, ADDRESS_TAG));
            // Context tags other than 0, 1 or 2 fail here rather than being skipped, so an unknown
            // alternative stops the parse.
            default -> throw new BacnetParseException(
                    "Unknown ValueSource context tag " + tag.number());
        };
    }
}
