/*
 * Wraps a BinaryPv that may be absent, writing the BACnet NULL when it is absent and the value's
 * own encoding otherwise.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;

import java.util.Optional;

/**
 * Optional {@link BinaryPv}. NULL, meaning the {@linkplain #value() value} is absent,
 * when empty.
 */
public record OptionalBinaryPV(Optional<BinaryPv> value) implements Encodable {

    public OptionalBinaryPV {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
    }

    /** Absent value (NULL on the wire). */
    public OptionalBinaryPV() {
        this(Optional.empty());
    }

    /** Present value. */
    public OptionalBinaryPV(final BinaryPv value) {
        this(Optional.of(value));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // No tag of its own is written, so a reader can tell the two cases apart only by whether
        // the first tag is the NULL.
        value.ifPresentOrElse(v -> v.encode(buffer), () -> BacnetNull.INSTANCE.encode(buffer));
    }

    public static OptionalBinaryPV decode(final DecodeBuffer buffer) {
        final Tag tag = buffer.peekTag();
        // Application tag 0 is NULL. The tag is only peeked, so BacnetNull.decode consumes it
        // here, while any other tag is handed to BinaryPv.decode, which reads the tag itself.
        if (tag.tagClass() == TagClass.APPLICATION && tag.number() == 0) {
            BacnetNull.decode(buffer);
            return new OptionalBinaryPV();
        }
        return new OptionalBinaryPV(BinaryPv.decode(buffer));
    }
}
