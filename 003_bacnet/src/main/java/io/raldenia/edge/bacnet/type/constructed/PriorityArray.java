/*
 * Wraps exactly sixteen priority values in slot order and converts them to and from the wire form.
 * Each value encodes itself with its own context tag, so the array is just the sixteen encodings
 * back to back, optionally enclosed in an opening and closing context tag pair. Both decode paths
 * read sixteen values through PriorityValue.decode and pass them to the constructor, which
 * enforces the count and keeps an immutable copy.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PriorityArray implements Encodable {

    public static final int PRIORITY_COUNT = 16;

    private final List<PriorityValue> values;

    public PriorityArray(final List<PriorityValue> values) {
        if (values == null) {
            throw new IllegalArgumentException("PriorityArray values cannot be null");
        }
        if (values.size() != PRIORITY_COUNT) {
            throw new IllegalArgumentException(
                "PriorityArray must contain exactly 16 values, got " + values.size()
            );
        }
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list do not
        // reach this array; it also throws on null elements.
        this.values = List.copyOf(values);
    }

    /**
     * Slots are 1-based: slot 1 maps to list index 0 and slot 16 to index 15. Slot 0 or 17 is
     * rejected before indexing.
     */
    public PriorityValue get(final int slot) {
        if (slot < 1 || slot > PRIORITY_COUNT) {
            throw new IllegalArgumentException("Priority slot must be in [1, 16], got " + slot);
        }
        return values.get(slot - 1);
    }

    public List<PriorityValue> values() {
        return values;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        for (var value : values) {
            value.encode(buffer);
        }
    }

    /**
     * Same content as encode(buffer), framed by opening and closing tags that carry the given
     * number.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        for (var value : values) {
            value.encode(buffer);
        }
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Reads exactly sixteen values with no framing. Running out of data, or meeting a non-context
     * tag, surfaces as a BacnetParseException from PriorityValue.decode.
     */
    public static PriorityArray decode(final DecodeBuffer buffer) {
        var values = new ArrayList<PriorityValue>(PRIORITY_COUNT);
        for (int i = 0; i < PRIORITY_COUNT; i++) {
            values.add(PriorityValue.decode(buffer));
        }
        return new PriorityArray(Collections.unmodifiableList(values));
    }

    public static PriorityArray decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var values = new ArrayList<PriorityValue>(PRIORITY_COUNT);
        for (int i = 0; i < PRIORITY_COUNT; i++) {
            values.add(PriorityValue.decode(buffer));
        }
        // After exactly sixteen values, the next tag must be the closing context tag with the same
        // number. An extra seventeenth value lands here and is reported as a missing closing tag.
        var closing = buffer.readTag();
        if (!closing.isContextSpecific()
            || closing.number() != contextTagNumber
            || !closing.closing()) {
            throw new BacnetParseException(
                "PriorityArray missing closing context tag " + contextTagNumber
            );
        }
        return new PriorityArray(Collections.unmodifiableList(values));
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // Equality and hash depend only on the sixteen values, in order.
        if (other instanceof PriorityArray that) {
            return Objects.equals(this.values, that.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
