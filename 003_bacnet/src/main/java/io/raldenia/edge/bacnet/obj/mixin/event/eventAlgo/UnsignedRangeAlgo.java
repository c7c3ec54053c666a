/*
 * Decides UNSIGNED_RANGE event transitions for an Unsigned monitored value and builds their
 * notification parameters. evaluate compares the value with the high and low limits of the
 * EventParameter.UnsignedRange according to the current event state. It returns at most one
 * proposed StateTransition with its time delay and keeps no state between calls.
 * notificationParameters then reports the value, four status flags and the crossed limit. Wrong
 * parameter or value types make evaluate return empty but make notificationParameters throw.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo;

import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventContext;
import io.raldenia.edge.bacnet.obj.mixin.event.StateTransition;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.LimitEnable;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares an Unsigned monitored value directly with the high and low limits, with no deadband.
 * Each limit can be switched off through the limit enable.
 */
public final class UnsignedRangeAlgo implements EventAlgorithm {
    private static final Logger log = LoggerFactory.getLogger(UnsignedRangeAlgo.class);

    @Override
    public EventType eventType() {
        return EventType.UNSIGNED_RANGE;
    }

    @Override
    public PropertyIdentifier[] additionalMonitoredProperties() {
        return new PropertyIdentifier[] { PropertyIdentifier.STATUS_FLAGS };
    }

    @Override
    public Optional<StateTransition> evaluate(EventContext context) {
        if (!(context.eventParameters() instanceof EventParameter.UnsignedRange params)) return Optional.empty();
        if (!(context.monitoredValue() instanceof UnsignedInteger uv)) return Optional.empty();

        long mv = uv.value();
        long high = params.highLimit().value();
        long low = params.lowLimit().value();
        EventState as = context.currentEventState();
        // An absent limit enable counts as both limits enabled.
        LimitEnable le = context.limitEnable().orElse(new LimitEnable(true, true));
        // Returns to NORMAL use timeDelayNormal when present, else the same delay as leaving
        // NORMAL.
        var tdNormal = context.timeDelayNormal().orElse(params.timeDelay());

        log.debug("Evaluating unsigned-range: current={}, value={}, high={}, low={}", as, mv, high, low);

        if (as == EventState.NORMAL) {
            // Comparisons are strict and high is tried first. With high 100, a value of 100 stays
            // NORMAL and 101 goes to HIGH_LIMIT. If low is above high, a value above both goes to
            // HIGH_LIMIT.
            if (le.highLimitEnable() && mv > high) {
                return transition(as, EventState.HIGH_LIMIT, params.timeDelay());
            }
            if (le.lowLimitEnable() && mv < low) {
                return transition(as, EventState.LOW_LIMIT, params.timeDelay());
            }
            return Optional.empty();
        }

        if (as == EventState.HIGH_LIMIT) {
            // Disabling the high limit while in HIGH_LIMIT returns to NORMAL whatever the value,
            // passing a null delay instead of any configured one.
            if (!le.highLimitEnable()) {
                return transition(as, EventState.NORMAL, null);
            }
            // The value can jump straight from HIGH_LIMIT to LOW_LIMIT without passing through
            // NORMAL.
            if (le.lowLimitEnable() && mv < low) {
                return transition(as, EventState.LOW_LIMIT, params.timeDelay());
            }
            // There is no deadband: with high 100, falling to 100 returns to NORMAL at once, while
            // 101 stays in HIGH_LIMIT.
            if (mv <= high) {
                return transition(as, EventState.NORMAL, tdNormal);
            }
            return Optional.empty();
        }

        if (as == EventState.LOW_LIMIT) {
            if (!le.lowLimitEnable()) {
                return transition(as, EventState.NORMAL, null);
            }
            if (le.highLimitEnable() && mv > high) {
                return transition(as, EventState.HIGH_LIMIT, params.timeDelay());
            }
            // With low 10, a value of 10 returns to NORMAL; 9 stays in LOW_LIMIT.
            if (mv >= low) {
                return transition(as, EventState.NORMAL, tdNormal);
            }
            return Optional.empty();
        }

        // Any other state, such as OFFNORMAL or FAULT, gets no transition from this algorithm.
        return Optional.empty();
    }

    private static Optional<StateTransition> transition(EventState from, EventState to, UnsignedInteger delay) {
        return Optional.of(new StateTransition(from, to, delay));
    }

    @Override
    public NotificationParameters notificationParameters(EventContext context, EventState fromState, EventState toState) {
        if (!(context.eventParameters() instanceof EventParameter.UnsignedRange params)) {
            throw new IllegalStateException("UnsignedRangeAlgo requires EventParameter.UnsignedRange");
        }
        if (!(context.monitoredValue() instanceof UnsignedInteger value)) {
            throw new IllegalStateException("UnsignedRangeAlgo requires an UnsignedInteger monitored value");
        }
        return new NotificationParameters.UnsignedRange(
            value,
            asBitString(context.statusFlags()),
            exceededLimit(fromState, toState, params));
    }

    /**
     * Reports the limit of the state entered, or of the state left on a return to NORMAL. Other
     * pairs throw.
     */
    private static UnsignedInteger exceededLimit(EventState fromState, EventState toState, EventParameter.UnsignedRange params) {
        // toState is tested before fromState, so HIGH_LIMIT to LOW_LIMIT reports the low limit and
        // LOW_LIMIT to HIGH_LIMIT the high one.
        if (toState == EventState.LOW_LIMIT || (fromState == EventState.LOW_LIMIT && toState == EventState.NORMAL)) {
            return params.lowLimit();
        }
        if (toState == EventState.HIGH_LIMIT || (fromState == EventState.HIGH_LIMIT && toState == EventState.NORMAL)) {
            return params.highLimit();
        }
        // Reached by pairs that touch neither limit state, such as NORMAL to NORMAL.
        throw new IllegalArgumentException("Unexpected unsigned-range transition from " + fromState + " to " + toState);
    }

    private static BitString asBitString(StatusFlags flags) {
        // Bit order is in-alarm, fault, overridden, out-of-service; reordering changes what
        // receivers read.
        return new BitString(new boolean[] {
                flags.inAlarm(),
                flags.fault(),
                flags.overridden(),
                flags.outOfService()
        });
    }
}
