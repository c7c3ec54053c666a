package io.raldenia.edge.bacnet.obj.mixin.event;

import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;

import java.util.Optional;

/**
 * Per-object-type decision procedure for one event-state evaluation cycle. The algorithm reads
 * what it needs from the supplied {@link EventContext} and returns either "no transition" or the
 * proposed transition, plus the notification parameters that describe it.
 */
public interface EventAlgorithm {

    /** Type of event this algorithm produces. */
    EventType eventType();

    /** Evaluate the current state and return a proposed transition, or empty when no change is warranted. */
    Optional<StateTransition> evaluate(EventContext context);

    /** Notification parameters tailored to this algorithm for the given transition. */
    NotificationParameters notificationParameters(EventContext context, EventState from, EventState to);

    /** Properties whose change should immediately trigger a re-evaluation. */
    PropertyIdentifier[] additionalMonitoredProperties();

    /** Notification fired after a state transition completes; implementations may keep per-state bookkeeping here. */
    default void stateChanged(final EventContext context, final StateTransition transition) {
        // no-op by default
    }
}
