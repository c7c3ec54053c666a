/*
 * Holds an unsigned integer that may be absent, encoding absence as the BACnet NULL and presence
 * as the UnsignedInteger's own encoding. Decode peeks the first tag to choose between the two.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Optional BACnet {@link UnsignedInteger}. NULL, meaning the {@linkplain #value()
 * value} is absent, when empty.
 */
public record OptionalUnsigned(Optional<UnsignedInteger> value) implements Encodable {

    public OptionalUnsigned {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
    }

    /** Absent value (NULL on the wire). */
    public OptionalUnsigned() {
        this(Optional.empty());
    }

    /** Present value. */
    public OptionalUnsigned(final UnsignedInteger value) {
        this(Optional.of(value));
    }

    /** Present value from a Java int. */
    public OptionalUnsigned(final int value) {
        // The int goes straight into a new UnsignedInteger, so the Optional is present for every
        // instance built this way.
        this(Optional.of(new UnsignedInteger(value)));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        value.ifPresentOrElse(v -> v.encode(buffer), () -> BacnetNull.INSTANCE.encode(buffer));
    }

    public static OptionalUnsigned decode(final DecodeBuffer buffer) {
        final Tag tag = buffer.peekTag();
        // A NULL tag is consumed here because peekTag left it in place; any other tag is left for
        // UnsignedInteger.decode to read.
        if (tag.tagClass() == TagClass.APPLICATION && tag.number() == 0) {
            BacnetNull.decode(buffer);
            return new OptionalUnsigned();
        }
        return new OptionalUnsigned(UnsignedInteger.decode(buffer));
    }
}
