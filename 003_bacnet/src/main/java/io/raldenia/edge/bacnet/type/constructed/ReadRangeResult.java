package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.Encodable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Result payload for ReadRange-ACK.
 *
 * @param items               the returned items
 * @param resultFlags         flags describing the returned window
 * @param itemCount           count of items
 * @param firstSequenceNumber sequence number of the first returned item, or empty
 */
public record ReadRangeResult(
    List<? extends Encodable> items,
    ResultFlags resultFlags,
    long itemCount,
    Optional<Long> firstSequenceNumber
) {

    /**
     * items is copied into an unmodifiable list, so later changes to the caller's list do not show
     * here. List.copyOf throws NullPointerException for a null element. itemCount is not compared
     * with items.size().
     */
    public ReadRangeResult {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        if (resultFlags == null) {
            throw new IllegalArgumentException("resultFlags cannot be null");
        }
        // Zero is allowed, for example an empty window with itemCount 0.
        if (itemCount < 0) {
            throw new IllegalArgumentException("itemCount cannot be negative");
        }
        if (firstSequenceNumber == null) {
            throw new IllegalArgumentException(
                "firstSequenceNumber cannot be null (use Optional.empty())");
        }
        // Defensive copy into an unmodifiable list.
        items = List.copyOf(new ArrayList<>(items));
    }

    /** Convenience constructor: no firstSequenceNumber. */
    public ReadRangeResult(
        final List<? extends Encodable> items,
        final ResultFlags resultFlags,
        final long itemCount
    ) {
        // Uses Optional.empty() instead of null, which the canonical constructor rejects.
        this(items, resultFlags, itemCount, Optional.empty());
    }
}
