package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

/**
 * Resolves whether a referenced {@code Calendar} object is active.
 */
@FunctionalInterface
public interface CalendarResolver {

    /**
     * Whether the Calendar identified by {@code calendarRef} is active.
     */
    boolean isActive(ObjectIdentifier calendarRef);
}
