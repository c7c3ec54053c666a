/*
 * Raises OFFNORMAL when the monitored character string equals one of the configured alarm values,
 * and returns to NORMAL when it no longer does. The time delay comes from the event parameters,
 * and the context's normal-time delay is used for the return when present. Only NORMAL and
 * OFFNORMAL are handled: any other current state yields no transition, and a string that still
 * matches while already OFFNORMAL does not re-notify. notificationParameters reports the value,
 * the status flags as bits and the alarm value that matched. There are no fields, so each call
 * depends only on its context.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo;

import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventContext;
import io.raldenia.edge.bacnet.obj.mixin.event.StateTransition;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Evaluates CHANGE_OF_CHARACTERSTRING events.
 *
 * A transition to OFFNORMAL occurs when the monitored character string matches any value
 * in {@link EventParameter.ChangeOfCharacterString#alarmValues()}.
 * A return to NORMAL occurs when the string no longer matches.
 */
public final class ChangeOfCharacterStringAlgo implements EventAlgorithm {

    @Override
    public EventType eventType() {
        return EventType.CHANGE_OF_CHARACTERSTRING;
    }

    @Override
    public PropertyIdentifier[] additionalMonitoredProperties() {
        // Status flags are requested so that the notification can include them as a bit string.
        return new PropertyIdentifier[] { PropertyIdentifier.STATUS_FLAGS };
    }

    @Override
    public Optional<StateTransition> evaluate(final EventContext context) {
        if (!(context.eventParameters() instanceof EventParameter.ChangeOfCharacterString params)) {
            return Optional.empty();
        }
        if (!(context.monitoredValue() instanceof CharacterString value)) {
            return Optional.empty();
        }

        UnsignedInteger timeDelay = params.timeDelay();
        // When the context has no time-delay-normal, the alarm delay is used in both directions.
        UnsignedInteger timeDelayNormal = context.timeDelayNormal().orElse(timeDelay);
        // Matching relies on CharacterString equality, so only an exact whole-string match counts.
        boolean isAlarmValue = params.alarmValues().contains(value);
        EventState current = context.currentEventState();

        // With alarm values "FIRE" and "SMOKE" and the current state NORMAL, a value of "FIRE"
        // gives NORMAL to OFFNORMAL after timeDelay.
        if (current == EventState.NORMAL && isAlarmValue) {
            return Optional.of(new StateTransition(EventState.NORMAL, EventState.OFFNORMAL, timeDelay));
        }
        // While OFFNORMAL, a value such as "OK" matches nothing and gives OFFNORMAL to NORMAL
        // after timeDelayNormal.
        if (current == EventState.OFFNORMAL && !isAlarmValue) {
            return Optional.of(new StateTransition(EventState.OFFNORMAL, EventState.NORMAL, timeDelayNormal));
        }

        // This covers NORMAL with no match, OFFNORMAL with a match, and every other event state.
        return Optional.empty();
    }

    @Override
    public NotificationParameters notificationParameters(final EventContext context,
                                                          final EventState fromState,
                                                          final EventState toState) {
        // Unlike evaluate, a type mismatch throws here, because no notification can be built
        // without these values.
        if (!(context.eventParameters() instanceof EventParameter.ChangeOfCharacterString params)) {
            throw new IllegalStateException("ChangeOfCharacterStringAlgo requires EventParameter.ChangeOfCharacterString");
        }
        if (!(context.monitoredValue() instanceof CharacterString value)) {
            throw new IllegalStateException("ChangeOfCharacterStringAlgo requires a CharacterString monitored value");
        }

        // alarmValue is the matching configured alarm value, or the monitored value if none matches
        CharacterString alarmValue = params.alarmValues().stream()
            .filter(value::equals)
            .findFirst()
            .orElse(value);

        // Arguments are passed as the monitored value, then the flag bits, then the alarm value.
        return new NotificationParameters.ChangeOfCharacterString(
            value,
            asBitString(context.statusFlags()),
            alarmValue
        );
    }

    /** Converts StatusFlags to 4-bit BitString: in-alarm, fault, overridden, out-of-service. */
    private static BitString asBitString(final StatusFlags flags) {
        // Bit order is fixed: index 0 is in-alarm, 1 fault, 2 overridden and 3 out-of-service.
        return new BitString(new boolean[] {
            flags.inAlarm(),
            flags.fault(),
            flags.overridden(),
            flags.outOfService()
        });
    }
}
