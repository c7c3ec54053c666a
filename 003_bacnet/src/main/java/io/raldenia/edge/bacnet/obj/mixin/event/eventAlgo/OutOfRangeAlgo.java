/*
 * Runs an out-of-range alarm on a Real monitored value against absolute high and low limits.
 * Optional limit-enable flags switch each side on or off, and a deadband delays the return to
 * NORMAL. evaluate proposes a StateTransition from the current event state. notificationParameters
 * builds the matching OutOfRange notification, reporting the limit involved in the transition.
 * Both require OutOfRange parameters: evaluate returns empty without them, while
 * notificationParameters throws.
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
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OutOfRangeAlgo implements EventAlgorithm {
    private static final Logger log = LoggerFactory.getLogger(OutOfRangeAlgo.class);

    @Override
    public EventType eventType() {
        return EventType.OUT_OF_RANGE;
    }

    @Override
    public PropertyIdentifier[] additionalMonitoredProperties() {
        return new PropertyIdentifier[] { PropertyIdentifier.STATUS_FLAGS };
    }

    @Override
    public Optional<StateTransition> evaluate(EventContext context) {
        if (!(context.eventParameters() instanceof EventParameter.OutOfRange params)) return Optional.empty();
        // Only Real values are evaluated; integer or double values give no transition.
        if (!(context.monitoredValue() instanceof Real rv)) return Optional.empty();

        float mv = rv.value();
        float high = params.highLimit().value();
        float low = params.lowLimit().value();
        float deadband = params.deadband().value();
        EventState as = context.currentEventState();
        // A context without limit-enable flags is treated as having both limits enabled.
        LimitEnable le = context.limitEnable().orElse(new LimitEnable(true, true));
        // Used only for deadband-based returns to NORMAL. Entering an alarm state always uses the
        // ordinary time delay.
        var tdNormal = context.timeDelayNormal().orElse(params.timeDelay());

        log.debug("Evaluating out-of-range: current={}, value={}, high={}, low={}, deadband={}",
            as, mv, high, low, deadband);

        if (as == EventState.NORMAL) {
            // High is tested first, so if high is below low, a value above high goes to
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
            // Disabling the high limit while in HIGH_LIMIT returns to NORMAL at once, whatever the
            // value, and passes a null delay.
            if (!le.highLimitEnable()) {
                return transition(as, EventState.NORMAL, null);
            }
            // A drop straight below an enabled low limit goes to LOW_LIMIT. It is tested before
            // the deadband check, since such a value also lies below high - deadband.
            if (le.lowLimitEnable() && mv < low) {
                return transition(as, EventState.LOW_LIMIT, params.timeDelay());
            }
            // The comparison is strict: with high 80 and deadband 2, the value must fall below 78;
            // exactly 78 stays in HIGH_LIMIT.
            if (mv < high - deadband) {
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
            // This is also strict: with low 10 and deadband 2, the value must rise above 12 to
            // return to NORMAL.
            if (mv > low + deadband) {
                return transition(as, EventState.NORMAL, tdNormal);
            }
            return Optional.empty();
        }

        // Any other current event state yields no transition.
        return Optional.empty();
    }

    private static Optional<StateTransition> transition(EventState from, EventState to, UnsignedInteger delay) {
        return Optional.of(new StateTransition(from, to, delay));
    }

    @Override
    public NotificationParameters notificationParameters(EventContext context, EventState fromState, EventState toState) {
        if (!(context.eventParameters() instanceof EventParameter.OutOfRange params)) {
            throw new IllegalStateException("OutOfRangeAlgo requires EventParameter.OutOfRange");
        }
        if (!(context.monitoredValue() instanceof Real value)) {
            throw new IllegalStateException("OutOfRangeAlgo requires a Real monitored value");
        }
        // May throw IllegalArgumentException for a pair that involves neither limit state.
        Real exceededLimit = exceededLimit(fromState, toState, params);
        return new NotificationParameters.OutOfRange(
            value,
            asBitString(context.statusFlags()),
            params.deadband(),
            exceededLimit);
    }

    private static Real exceededLimit(EventState fromState, EventState toState, EventParameter.OutOfRange params) {
        // LOW_LIMIT to HIGH_LIMIT reports the high limit, because that pair fails this test and
        // passes the next one. A return to NORMAL reports the limit of the state being left,
        // including returns caused by disabling a limit.
        if (toState == EventState.LOW_LIMIT || (fromState == EventState.LOW_LIMIT && toState == EventState.NORMAL)) {
            return params.lowLimit();
        }
        if (toState == EventState.HIGH_LIMIT || (fromState == EventState.HIGH_LIMIT && toState == EventState.NORMAL)) {
            return params.highLimit();
        }
        throw new IllegalArgumentException("Unexpected out-of-range transition from " + fromState + " to " + toState);
    }

    private static BitString asBitString(StatusFlags flags) {
        // Bit order is in-alarm, fault, overridden, out-of-service, the same as in the
        // floating-limit notification.
        return new BitString(new boolean[] {
                flags.inAlarm(),
                flags.fault(),
                flags.overridden(),
                flags.outOfService()
        });
    }
}
