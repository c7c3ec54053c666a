/*
 * Provides the NONE event algorithm. It monitors no extra properties, never proposes a state
 * transition, and answers every notification request with an empty None parameter set, whatever
 * the context or states.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo;

import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventContext;
import io.raldenia.edge.bacnet.obj.mixin.event.StateTransition;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;

import java.util.Optional;

public final class NoneAlgo implements EventAlgorithm {

    @Override
    public EventType eventType() {
        return EventType.NONE;
    }

    @Override
    public PropertyIdentifier[] additionalMonitoredProperties() {
        return new PropertyIdentifier[0];
    }

    @Override
    public Optional<StateTransition> evaluate(final EventContext context) {
        // The context is ignored, so an object using this algorithm keeps its current event state.
        return Optional.empty();
    }

    @Override
    public NotificationParameters notificationParameters(final EventContext context, final EventState fromState,
            final EventState toState) {
        // No parameter or state check happens here, so this call never throws.
        return new NotificationParameters.None();
    }
}
