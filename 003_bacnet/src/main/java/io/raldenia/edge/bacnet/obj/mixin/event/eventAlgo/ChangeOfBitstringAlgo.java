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
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;
import java.util.Optional;

/**
 * Evaluates CHANGE_OF_BITSTRING events.
 *
 * A transition to OFFNORMAL occurs when the monitored bit string, AND-ed with the
 * configured {@link EventParameter.ChangeOfBitstring#bitmask()}, matches any value in
 * {@link EventParameter.ChangeOfBitstring#alarmValues()}. On transition to OFFNORMAL,
 * records the masked value so we can detect "new" qualifying values.
 *
 * A return to NORMAL occurs when the masked value no longer matches any alarm value.
 */
public final class ChangeOfBitstringAlgo implements EventAlgorithm {

    /**
     * Per-instance mutable state, so one instance must not be shared between monitored objects. It
     * is null before any OFFNORMAL transition and after a return to NORMAL.
     */
    private BitString lastValueCausingTransition;

    @Override
    public EventType eventType() {
        return EventType.CHANGE_OF_BITSTRING;
    }

    @Override
    public PropertyIdentifier[] additionalMonitoredProperties() {
        return new PropertyIdentifier[] { PropertyIdentifier.STATUS_FLAGS };
    }

    @Override
    public Optional<StateTransition> evaluate(final EventContext context) {
        if (!(context.eventParameters() instanceof EventParameter.ChangeOfBitstring params)) {
            return Optional.empty();
        }
        if (!(context.monitoredValue() instanceof BitString monitoredValue)) {
            return Optional.empty();
        }

        BitString bitmask = params.bitmask();
        List<BitString> alarmValues = params.alarmValues();
        // The masked value takes the shorter of the two lengths. An 8-bit value with a 4-bit mask
        // yields 4 bits, which are then compared against the alarm values.
        BitString anded = applyMask(monitoredValue, bitmask);
        boolean isAlarmValue = alarmValues.contains(anded);

        UnsignedInteger timeDelay = params.timeDelay();
        // Without a separate normal delay, the return to NORMAL uses the same delay as the alarm.
        UnsignedInteger timeDelayNormal = context.timeDelayNormal().orElse(timeDelay);
        EventState current = context.currentEventState();

        StateTransition transition;

        if (current == EventState.NORMAL && isAlarmValue) {
            transition = new StateTransition(EventState.NORMAL, EventState.OFFNORMAL, timeDelay);
        } else if (current == EventState.OFFNORMAL && !isAlarmValue) {
            transition = new StateTransition(EventState.OFFNORMAL, EventState.NORMAL, timeDelayNormal);
        } else if (current == EventState.OFFNORMAL && isAlarmValue) {
            // Re-notify if the masked value has changed since the last transition
            if (!anded.equals(lastValueCausingTransition)) {
                transition = new StateTransition(EventState.OFFNORMAL, EventState.OFFNORMAL, timeDelay);
            } else {
                transition = null;
            }
        } else {
            // Other combinations yield nothing, including NORMAL with a non-alarm value and every
            // state other than NORMAL or OFFNORMAL.
            transition = null;
        }

        return Optional.ofNullable(transition);
    }

    /**
     * Called after a state transition occurs.
     * Captures the current masked value when transitioning to OFFNORMAL, so we can
     * detect whether a later OFFNORMAL qualifies as a "new" value.
     */
    @Override
    public void stateChanged(final EventContext context, final StateTransition transition) {
        if (!(context.eventParameters() instanceof EventParameter.ChangeOfBitstring params)) {
            return;
        }
        if (!(context.monitoredValue() instanceof BitString monitoredValue)) {
            return;
        }

        // Re-notifications to OFFNORMAL also overwrite the stored value, so only a further change
        // triggers the next one. Transitions to other states leave it untouched.
        if (transition.toState() == EventState.OFFNORMAL) {
            lastValueCausingTransition = applyMask(monitoredValue, params.bitmask());
        } else if (transition.toState() == EventState.NORMAL) {
            lastValueCausingTransition = null;
        }
    }

    @Override
    public NotificationParameters notificationParameters(final EventContext context,
                                                          final EventState fromState,
                                                          final EventState toState) {
        // The notification reports the unmasked monitored value, not the masked one used for
        // matching.
        if (!(context.monitoredValue() instanceof BitString monitoredValue)) {
            throw new IllegalStateException("ChangeOfBitstringAlgo requires a BitString monitored value");
        }

        return new NotificationParameters.ChangeOfBitstring(
            monitoredValue,
            asBitString(context.statusFlags())
        );
    }

    /**
     * Applies AND bitmask to value, truncating to the minimum bit length.
     */
    private static BitString applyMask(final BitString value, final BitString mask) {
        int size = Math.min(mask.size(), value.size());
        boolean[] result = new boolean[size];
        for (int i = 0; i < size; i++) {
            result[i] = value.get(i) && mask.get(i);
        }
        return new BitString(result);
    }

    /** Converts StatusFlags to 4-bit BitString: in-alarm, fault, overridden, out-of-service. */
    private static BitString asBitString(final StatusFlags flags) {
        // The bit order (in-alarm, fault, overridden, out-of-service) is fixed, and receivers read
        // the flags by position.
        return new BitString(new boolean[] {
            flags.inAlarm(),
            flags.fault(),
            flags.overridden(),
            flags.outOfService()
        });
    }
}
