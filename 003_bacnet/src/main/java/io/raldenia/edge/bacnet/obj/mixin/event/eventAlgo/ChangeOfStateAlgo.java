package io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo;

import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventContext;
import io.raldenia.edge.bacnet.obj.mixin.event.StateTransition;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.PropertyState;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;
import io.raldenia.edge.bacnet.util.Encodings;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates CHANGE_OF_STATE events for binary ({@link BinaryPv}) and multistate
 * ({@link UnsignedInteger}) present values.
 *
 * A transition to OFFNORMAL occurs when the monitored value equals any of
 * {@link EventParameter.ChangeOfState#alarmValues()}; a change to another alarm value while
 * OFFNORMAL re-notifies, and a value that matches none returns to NORMAL.
 */
public final class ChangeOfStateAlgo implements EventAlgorithm {
    private static final Logger log = LoggerFactory.getLogger(ChangeOfStateAlgo.class);

    /**
     * Per-instance mutable state, so one instance must not be shared between monitored objects. It
     * is null before any OFFNORMAL transition and after a return to NORMAL.
     */
    private Long lastValueCausingTransition;

    @Override
    public EventType eventType() {
        return EventType.CHANGE_OF_STATE;
    }

    @Override
    public PropertyIdentifier[] additionalMonitoredProperties() {
        return new PropertyIdentifier[] { PropertyIdentifier.STATUS_FLAGS };
    }

    @Override
    public Optional<StateTransition> evaluate(final EventContext context) {
        if (!(context.eventParameters() instanceof EventParameter.ChangeOfState params)) {
            return Optional.empty();
        }
        final Long value = number(context.monitoredValue());
        if (value == null) {
            return Optional.empty();
        }
        final boolean isAlarmValue = matchingAlarmValue(value, params.alarmValues()).isPresent();
        final UnsignedInteger timeDelay = params.timeDelay();
        final EventState current = context.currentEventState();
        log.debug("Evaluating change-of-state: current={}, value={}, alarm={}", current, value, isAlarmValue);

        if (current == EventState.NORMAL && isAlarmValue) {
            return Optional.of(new StateTransition(EventState.NORMAL, EventState.OFFNORMAL, timeDelay));
        }
        if (current == EventState.OFFNORMAL && !isAlarmValue) {
            return Optional.of(new StateTransition(
                    EventState.OFFNORMAL, EventState.NORMAL, context.timeDelayNormal().orElse(timeDelay)));
        }
        // Re-notify when the value moved to a different alarm value since the last transition.
        if (current == EventState.OFFNORMAL && !value.equals(lastValueCausingTransition)) {
            return Optional.of(new StateTransition(EventState.OFFNORMAL, EventState.OFFNORMAL, timeDelay));
        }
        return Optional.empty();
    }

    @Override
    public void stateChanged(final EventContext context, final StateTransition transition) {
        if (transition.toState() == EventState.OFFNORMAL) {
            lastValueCausingTransition = number(context.monitoredValue());
        } else if (transition.toState() == EventState.NORMAL) {
            lastValueCausingTransition = null;
        }
    }

    @Override
    public NotificationParameters notificationParameters(final EventContext context,
                                                          final EventState fromState,
                                                          final EventState toState) {
        if (!(context.eventParameters() instanceof EventParameter.ChangeOfState params)) {
            throw new IllegalStateException("ChangeOfStateAlgo requires EventParameter.ChangeOfState");
        }
        final Encodable monitored = context.monitoredValue();
        final PropertyState newState;
        if (monitored instanceof BinaryPv binaryPv) {
            newState = new PropertyState.BinaryPvState(binaryPv);
        } else if (monitored instanceof UnsignedInteger unsigned) {
            // There is no typed multistate PropertyState: report the matching alarm value, else
            // the value itself in the form of the alarm values when they hold raw states, else
            // the first configured one, else Boolean false.
            newState = matchingAlarmValue(unsigned.value(), params.alarmValues())
                    .orElse(params.alarmValues().isEmpty()
                            ? new PropertyState.BooleanState(new BacnetBoolean(false))
                            : params.alarmValues().get(0) instanceof PropertyState.Unknown raw
                                    ? PropertyState.decode(DecodeBuffer.wrap(
                                            Encodings.encode(b -> unsigned.encode(b, raw.tagNumber()))))
                                    : params.alarmValues().get(0));
        } else {
            throw new IllegalStateException("ChangeOfStateAlgo requires a BinaryPv or UnsignedInteger monitored value");
        }
        return new NotificationParameters.ChangeOfState(newState, asBitString(context.statusFlags()));
    }

    /** The state number of a binary or multistate value, or null for any other type. */
    private static Long number(final Encodable value) {
        if (value instanceof BinaryPv binaryPv) {
            return (long) binaryPv.number();
        }
        if (value instanceof UnsignedInteger unsigned) {
            return unsigned.value();
        }
        return null;
    }

    /**
     * The alarm value equal to {@code value}: a BinaryPv state by its number, or an untyped
     * primitive state by its unsigned content.
     */
    private static Optional<PropertyState> matchingAlarmValue(final long value, final List<PropertyState> alarmValues) {
        for (final PropertyState alarm : alarmValues) {
            if (alarm instanceof PropertyState.BinaryPvState binaryPv && binaryPv.value().number() == value) {
                return Optional.of(alarm);
            }
            if (alarm instanceof PropertyState.Unknown unknown && !unknown.constructed()) {
                long state = 0;
                for (final byte b : unknown.content()) {
                    state = (state << 8) | (b & 0xFF);
                }
                if (state == value) {
                    return Optional.of(alarm);
                }
            }
        }
        return Optional.empty();
    }

    /** Converts StatusFlags to 4-bit BitString: in-alarm, fault, overridden, out-of-service. */
    private static BitString asBitString(final StatusFlags flags) {
        return new BitString(new boolean[] {
            flags.inAlarm(),
            flags.fault(),
            flags.overridden(),
            flags.outOfService()
        });
    }
}
