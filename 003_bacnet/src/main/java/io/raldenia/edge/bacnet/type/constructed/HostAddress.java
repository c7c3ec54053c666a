/*
 * Models a host address as a three-way choice: no address as a context-tagged null under 0, an IP
 * address as an octet string under 1, or a name as a character string under 2. Each record writes
 * only its own tagged primitive. The default encode with a context number and the two-argument
 * decode add and check an outer opening and closing bracket. The one-argument decode peeks the tag
 * number to pick the record.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

public sealed interface HostAddress extends Encodable permits
        HostAddress.None,
        HostAddress.IpAddress,
        HostAddress.Name {

    int NONE_TAG = 0;
    int IP_ADDRESS_TAG = 1;
    int NAME_TAG = 2;

    /**
     * Used when the choice sits as a field inside a larger structure: the bracket marks where the
     * choice begins and ends, and decode(buffer, contextTagNumber) expects the same pair.
     */
    default void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    static HostAddress decode(DecodeBuffer buffer) {
        Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("Expected context-tagged HostAddress but got " + tag);
        }
        return switch (tag.number()) {
            // The null carries no data, so it is read and discarded before a fresh None is
            // returned.
            case NONE_TAG -> {
                BacnetNull.decode(buffer, NONE_TAG);
                yield new None();
            }
            case IP_ADDRESS_TAG -> new IpAddress(OctetString.decode(buffer, IP_ADDRESS_TAG));
            case NAME_TAG -> new Name(CharacterString.decode(buffer, NAME_TAG));
            default -> throw new BacnetParseException("Unknown HostAddress context tag " + tag.number());
        };
    }

    static HostAddress decode(DecodeBuffer buffer, int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        // The inner decode peeks the tag after the opening bracket, so the bracket number and the
        // choice number are independent; for example, a name inside bracket 4 is tag 2 within tag
        // 4.
        HostAddress value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    record None() implements HostAddress {
        @Override
        public void encode(EncodeBuffer buffer) {
            BacnetNull.INSTANCE.encode(buffer, NONE_TAG);
        }
    }

    record IpAddress(OctetString address) implements HostAddress {
        @Override
        public void encode(EncodeBuffer buffer) {
            address.encode(buffer, IP_ADDRESS_TAG);
        }
    }

    record Name(CharacterString name) implements HostAddress {
        public Name {
            if (name == null) {
                throw new IllegalArgumentException("HostAddress name cannot be null");
            }
        }

        /**
         * Wraps a plain string in a CharacterString and delegates to the canonical constructor and
         * its null check.
         */
        public Name(String value) {
            this(new CharacterString(value));
        }

        @Override
        public void encode(EncodeBuffer buffer) {
            name.encode(buffer, NAME_TAG);
        }
    }
}
