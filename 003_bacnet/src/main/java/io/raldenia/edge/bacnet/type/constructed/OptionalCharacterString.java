/*
 * Carries a character string that may be absent: empty encodes as the BACnet NULL and present
 * encodes as the CharacterString itself. Decode reverses this by inspecting the first tag.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;

import java.util.Optional;

/**
 * Optional BACnet {@link CharacterString}. NULL, meaning the {@linkplain #value()
 * value} is absent, when empty.
 */
public record OptionalCharacterString(Optional<CharacterString> value) implements Encodable {

    public OptionalCharacterString {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
    }

    /** Absent value (NULL on the wire). */
    public OptionalCharacterString() {
        this(Optional.empty());
    }

    /** Present value. */
    public OptionalCharacterString(final CharacterString value) {
        this(Optional.of(value));
    }

    /** Present value from a Java string. */
    public OptionalCharacterString(final String value) {
        // Wraps the Java string in a new CharacterString, so the Optional is present for every
        // instance built this way.
        this(Optional.of(new CharacterString(value)));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Exactly one element is written either way, so when present the encoding has the same
        // shape as a plain CharacterString.
        value.ifPresentOrElse(v -> v.encode(buffer), () -> BacnetNull.INSTANCE.encode(buffer));
    }

    public static OptionalCharacterString decode(final DecodeBuffer buffer) {
        final Tag tag = buffer.peekTag();
        // Only an application-class tag numbered 0 means NULL; every other tag is passed to
        // CharacterString.decode to read from the same position.
        if (tag.tagClass() == TagClass.APPLICATION && tag.number() == 0) {
            BacnetNull.decode(buffer);
            return new OptionalCharacterString();
        }
        return new OptionalCharacterString(CharacterString.decode(buffer));
    }
}
