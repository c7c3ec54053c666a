package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;

import java.util.Optional;

/**
 * BACnet {@code BACnetNameValue}.
 *
 * <ul>
 *   <li><em>Context tag 0 name.</em> A character string.</li>
 *   <li><em>Optional context tag 1 value.</em> Either a {@link DateTime} between an opening
 *       and closing tag one, or a primitive {@link ApplicationValue} under context tag one.</li>
 * </ul>
 */
public record NameValue(

        /**
         * The decoded {@code name} field.
         */
        CharacterString name,

        /**
         * The optional {@code value [1]} field; an {@link ApplicationValue} or a {@link DateTime}.
         */
        Optional<Encodable> value
        ) implements Encodable {

    @Override
    public void encode(final EncodeBuffer buffer) {
        name.encode(buffer, NAME_TAG);
        value.ifPresent(v -> {
            // DateTime is checked first and written under tag one. Decode picks DateTime only when
            // tag one is an opening tag, so the two must stay in step.
            if (v instanceof DateTime dateTime) {
                dateTime.encode(buffer, VALUE_TAG);
                return;
            }
            // The constructor already limits value to these two types; this guard covers any other
            // Encodable.
            if (!(v instanceof ApplicationValue applicationValue)) {
                throw new BacnetParseException("Unsupported NameValue value type: " + v.getClass());
            }
            applicationValue.encode(buffer, VALUE_TAG);
        });
    }

    public static NameValue decode(final DecodeBuffer buffer) {
        final CharacterString name = CharacterString.decode(buffer, NAME_TAG);
        // A name at the end of the buffer has no value field.
        if (!buffer.hasRemaining()) {
            return new NameValue(name);
        }
        final Tag tag = buffer.peekTag();
        // Any other next tag leaves the value absent and unread. One example is tag zero starting
        // the next member's name inside a collection.
        if (tag.isContextSpecific() && tag.number() == VALUE_TAG) {
            final Encodable decoded;
            // An opening tag marks a constructed date-time; otherwise a primitive value follows.
            if (tag.opening()) {
                decoded = DateTime.decode(buffer, VALUE_TAG);
            } else {
                decoded = ApplicationValue.decode(buffer, VALUE_TAG);
            }
            return new NameValue(name, decoded);
        }
        return new NameValue(name);
    }

    /** Context-tag zero carries the name. */
    private static final int NAME_TAG = 0;
    /** Context-tag one carries the optional value. */
    private static final int VALUE_TAG = 1;

    /** Rejects null references and value types other than ApplicationValue or DateTime. */
    public NameValue {
        // An absent value must be Optional.empty(), not null.
        if (name == null || value == null) {
            throw new IllegalArgumentException("name and value cannot be null");
        }
        value.ifPresent(v -> {
            if (!(v instanceof ApplicationValue) && !(v instanceof DateTime)) {
                throw new IllegalArgumentException("value must be ApplicationValue or DateTime");
            }
        });
    }

    public NameValue(final CharacterString name) {
        this(name, Optional.empty());
    }

    public NameValue(final String name) {
        this(new CharacterString(name), Optional.empty());
    }

    /**
     * Optional.of throws NullPointerException for a null value, so this overload cannot create an
     * absent value.
     */
    public NameValue(final CharacterString name, final Encodable value) {
        this(name, Optional.of(value));
    }

    public NameValue(final String name, final Encodable value) {
        this(new CharacterString(name), Optional.of(value));
    }
}
