/*
 * Decides when a buffer-ready event fires by measuring how far the monitored unsigned count has
 * advanced past the previous notification count held in the event parameters, counting modulo 2^32
 * so a counter that wraps still yields a positive advance. evaluate returns a NORMAL-to-NORMAL
 * transition with no delay once that advance reaches the threshold. notificationParameters then
 * reports the monitored object reference, the previous count and the current count. The class
 * keeps no state of its own, so the previous count only moves if the parameters are updated.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo;

import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventContext;
import io.raldenia.edge.bacnet.obj.mixin.event.StateTransition;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Evaluates BUFFER_READY events.
 *
 * Fires when the count advanced since the last notification
 * equals or exceeds {@link EventParameter.BufferReady#notificationThreshold()}.
 * The event always transitions to NORMAL.
 */
public final class BufferReadyAlgo implements EventAlgorithm {

    /**
     * Equals 4294967296. Adding it to a negative difference gives the forward distance: previous
     * 4294967290 and monitored 5 give -4294967285 + 4294967296 = 11.
     */
    private static final long WRAP_MASK = 1L << 32; // uint32 max + 1

    @Override
    public EventType eventType() {
        return EventType.BUFFER_READY;
    }

    @Override
    public PropertyIdentifier[] additionalMonitoredProperties() {
        // Only the monitored count itself is needed, so no extra properties are requested.
        return new PropertyIdentifier[0];
    }

    @Override
    public Optional<StateTransition> evaluate(final EventContext context) {
        // Parameters or a value of the wrong type yield no transition here, whereas
        // notificationParameters throws for the same mismatch.
        if (!(context.eventParameters() instanceof EventParameter.BufferReady params)) {
            return Optional.empty();
        }
        if (!(context.monitoredValue() instanceof UnsignedInteger monitoredValue)) {
            return Optional.empty();
        }

        long monitored = monitoredValue.value();
        long previous = params.previousNotificationCount().value();
        long threshold = params.notificationThreshold().value();

        // Handle uint32 wrapping
        long delta;
        // A threshold of zero or less never fires, and the check comes before any delta is
        // computed.
        if (threshold <= 0) {
            return Optional.empty();
        }
        // Equal counts give a delta of 0, which never fires because the threshold is at least 1
        // here.
        if (monitored >= previous) {
            delta = monitored - previous;
        } else {
            // Wrapped — add one full uint32 cycle
            delta = (monitored - previous) + WRAP_MASK;
        }

        // With previous 100 and threshold 10, a monitored value of 110 fires (delta 10) and 109
        // does not.
        if (delta >= threshold) {
            // Always transition to NORMAL — BUFFER_READY events do not stay active.
            return transition(EventState.NORMAL, EventState.NORMAL, null);
        }

        return Optional.empty();
    }

    @Override
    public NotificationParameters notificationParameters(final EventContext context,
                                                          final EventState fromState,
                                                          final EventState toState) {
        if (!(context.eventParameters() instanceof EventParameter.BufferReady params)) {
            throw new IllegalStateException("BufferReadyAlgo requires EventParameter.BufferReady");
        }
        if (!(context.monitoredValue() instanceof UnsignedInteger monitoredValue)) {
            throw new IllegalStateException("BufferReadyAlgo requires an UnsignedInteger monitored value");
        }

        // Throws if the context carries no reference to the monitored object.
        ObjectPropertyReference bufferProperty = context.monitoredObject()
            .orElseThrow(() -> new IllegalStateException(
                "BufferReadyAlgo requires a monitored object reference"));

        return new NotificationParameters.BufferReady(
            bufferProperty,
            params.previousNotificationCount(),
            monitoredValue
        );
    }

    /**
     * Callers in this class pass a null delay, so the transition carries no time delay.
     */
    private static Optional<StateTransition> transition(final EventState from,
                                                         final EventState to,
                                                         final UnsignedInteger delay) {
        return Optional.of(new StateTransition(from, to, delay));
    }
}
