/*
 * Represents a priority filter or its absence, encoding absence as the BACnet NULL and presence as
 * the PriorityFilter's own encoding.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;

import java.util.Optional;

/** Optional priority filter. NULL when empty. */
public record OptionalPriorityFilter(Optional<PriorityFilter> value) implements Encodable {

    public OptionalPriorityFilter {
        // Absence is Optional.empty(). A null Optional is refused so that encode can call
        // ifPresentOrElse without a check.
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
    }

    /** Absent value (NULL on the wire). */
    public OptionalPriorityFilter() {
        this(Optional.empty());
    }

    /** Present value. */
    public OptionalPriorityFilter(final PriorityFilter value) {
        this(Optional.of(value));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        value.ifPresentOrElse(v -> v.encode(buffer), () -> BacnetNull.INSTANCE.encode(buffer));
    }

    public static OptionalPriorityFilter decode(final DecodeBuffer buffer) {
        final Tag tag = buffer.peekTag();
        // The peeked tag chooses the branch without consuming it: application tag 0 is read as
        // NULL, and anything else goes to PriorityFilter.decode from the same position.
        if (tag.tagClass() == TagClass.APPLICATION && tag.number() == 0) {
            BacnetNull.decode(buffer);
            return new OptionalPriorityFilter();
        }
        return new OptionalPriorityFilter(PriorityFilter.decode(buffer));
    }
}
