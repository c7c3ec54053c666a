/*
 * Models a recipient that is either a device identifier or an address, written and read as a
 * context-tagged choice. Each variant encodes its single value under its own context tag, 0 or 1,
 * and decode peeks at the next tag to pick the variant. The two-argument encode and decode wrap
 * that choice in a pair of opening and closing tags with a caller-given number, so the choice can
 * sit inside a larger constructed value.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

public sealed interface Recipient extends Encodable
        permits Recipient.DeviceRecipient, Recipient.AddressRecipient {

    /**
     * Context tag numbers that select the variant; decode relies on these same values, so changing
     * one breaks reading of data written with the old numbers.
     */
    int DEVICE_TAG = 0;
    int ADDRESS_TAG = 1;

    record DeviceRecipient(ObjectIdentifier deviceIdentifier) implements Recipient {
        @Override
        public void encode(final EncodeBuffer buffer) {
            deviceIdentifier.encode(buffer, DEVICE_TAG);
        }
    }

    record AddressRecipient(Address address) implements Recipient {
        @Override
        public void encode(final EncodeBuffer buffer) {
            address.encode(buffer, ADDRESS_TAG);
        }
    }

    // CHOICE: primitive-id OID or constructed Address → decode by peeking the first tag
    static Recipient decode(final DecodeBuffer buffer) {
        // An empty buffer is rejected here because peekTag needs at least one tag to inspect.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("Recipient requires a context tag");
        }
        final Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("Recipient must begin with a context tag, got " + tag);
        }
        // The tag is only inspected here, not consumed; the chosen decoder reads it again with the
        // expected number, and any number other than 0 or 1 fails.
        return switch (tag.number()) {
            case DEVICE_TAG -> new DeviceRecipient(ObjectIdentifier.decode(buffer, DEVICE_TAG));
            case ADDRESS_TAG -> new AddressRecipient(Address.decode(buffer, ADDRESS_TAG));
            default -> throw new BacnetParseException(
                    "Unknown Recipient context tag " + tag.number());
        };
    }

    // opening tag + this body + closing tag
    default void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Reverses the two-argument encode: the opening and closing tags around the choice must both
     * carry contextTagNumber, or the required-tag checks fail.
     */
    static Recipient decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final Recipient value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
