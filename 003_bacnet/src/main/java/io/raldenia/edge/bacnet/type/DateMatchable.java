package io.raldenia.edge.bacnet.type;

import io.raldenia.edge.bacnet.type.primitive.BacnetDate;

/**
 * Something a {@link BacnetDate} can be matched against.
 */
@FunctionalInterface
public interface DateMatchable {

    /**
     * Returns whether the given calendar date falls within / matches this value.
     *
     * @param other the date to check
     * @return true if the date matches
     */
    boolean matches(BacnetDate other);
}
