package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet message class CHOICE.
 *
 * <p>Two alternatives are supported:
 * <ul>
 *   <li>{@code [0] Unsigned} — numeric message class</li>
 *   <li>{@code [1] CharacterString} — textual message class</li>
 * </ul>
 */
public sealed interface MessageClass extends Encodable permits MessageClass.Numeric, MessageClass.Textual {

    /** The context-tagged numeric alternative for message class. */
    int NUMERIC_TAG = 0;

    /** The context-tagged textual alternative for message class. */
    int TEXTUAL_TAG = 1;

    /**
     * Decodes a CHOICE value. The current tag (peeked, not consumed) must be one of the two
     * supported alternatives.
     */
    static MessageClass decode(final DecodeBuffer buffer) {
        // The tag is peeked only; the alternative decoders consume the tag they are given.
        final Tag tag = buffer.peekTag();
        // Both checks require a context tag. An application-tagged Unsigned or CharacterString is
        // rejected, as is any context number other than zero or one.
        if (tag.isContextSpecific() && tag.number() == NUMERIC_TAG) {
            return new Numeric(UnsignedInteger.decode(buffer, NUMERIC_TAG));
        }
        if (tag.isContextSpecific() && tag.number() == TEXTUAL_TAG) {
            return new Textual(CharacterString.decode(buffer, TEXTUAL_TAG));
        }
        throw new BacnetParseException("Unexpected tag for MessageClass CHOICE: " + tag);
    }

    /** Numeric message class; encoded under the {@code [0]} context tag. */
    record Numeric(UnsignedInteger value) implements MessageClass {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Encoding reuses the decoded UnsignedInteger object, with only the context tag number
            // supplied here.
            value.encode(buffer, NUMERIC_TAG);
        }
    }

    /** Textual message class; encoded under the {@code [1]} context tag. */
    record Textual(CharacterString value) implements MessageClass {
        @Override
        public void encode(final EncodeBuffer buffer) {
            value.encode(buffer, TEXTUAL_TAG);
        }
    }
}
