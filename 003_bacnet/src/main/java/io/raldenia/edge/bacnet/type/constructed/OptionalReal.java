package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.Real;

import java.util.Optional;

/**
 * Optional BACnet {@link Real} (single-precision float). NULL, meaning the
 * {@linkplain #value() value} is absent, when empty.
 */
public record OptionalReal(Optional<Real> value) implements Encodable {

    public OptionalReal {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
    }

    /** Absent value (NULL on the wire). */
    public OptionalReal() {
        this(Optional.empty());
    }

    /** Present value. */
    public OptionalReal(final Real value) {
        // Optional.of throws NullPointerException on null. Use the no-argument constructor for an
        // absent value.
        this(Optional.of(value));
    }

    /** Present value from a Java float. */
    public OptionalReal(final float value) {
        this(Optional.of(new Real(value)));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // An absent value is written as the BACnet NULL application tag, which decode reads back
        // as empty.
        value.ifPresentOrElse(v -> v.encode(buffer), () -> BacnetNull.INSTANCE.encode(buffer));
    }

    public static OptionalReal decode(final DecodeBuffer buffer) {
        // The tag is only peeked. Anything other than application tag 0 is left for Real.decode,
        // which reads its own tag.
        final Tag tag = buffer.peekTag();
        if (tag.tagClass() == TagClass.APPLICATION && tag.number() == 0) {
            BacnetNull.decode(buffer);
            return new OptionalReal();
        }
        return new OptionalReal(Real.decode(buffer));
    }
}
