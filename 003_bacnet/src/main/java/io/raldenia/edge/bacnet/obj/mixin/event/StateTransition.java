package io.raldenia.edge.bacnet.obj.mixin.event;

import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * Represents a pending state transition with optional delay.
 *
 * @param fromState current event state
 * @param toState proposed target event state
 * @param delay optional delay before transition is permitted
 */
public record StateTransition(EventState fromState,
                               EventState toState,
                               UnsignedInteger delay) {
}
