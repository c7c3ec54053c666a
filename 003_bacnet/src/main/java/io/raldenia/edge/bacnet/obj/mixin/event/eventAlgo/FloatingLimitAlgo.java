/*
 * Runs a floating-limit alarm. It compares the monitored value's difference from a setpoint
 * against a high and a low difference limit, and applies a deadband only on the way back to
 * NORMAL. evaluate converts the monitored value and the setpoint to floats and proposes a
 * StateTransition with a time delay. notificationParameters repeats the same lookups to fill a
 * FloatingLimit notification, choosing the limit that matches the transition. Both read the
 * setpoint from the context's additional values, keyed by the parameters' setpoint reference. When
 * the setpoint is absent, evaluate proposes nothing, but notificationParameters throws.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.eventAlgo;

import io.raldenia.edge.bacnet.obj.mixin.event.EventAlgorithm;
import io.raldenia.edge.bacnet.obj.mixin.event.EventContext;
import io.raldenia.edge.bacnet.obj.mixin.event.StateTransition;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.constructed.NotificationParameters;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.StatusFlags;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetDouble;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

public final class FloatingLimitAlgo implements EventAlgorithm {

    @Override
    public EventType eventType() {
        return EventType.FLOATING_LIMIT;
    }

    @Override
    public PropertyIdentifier[] additionalMonitoredProperties() {
        // STATUS_FLAGS is the only extra property listed; notificationParameters copies the status
        // flags into the notification.
        return new PropertyIdentifier[] { PropertyIdentifier.STATUS_FLAGS };
    }

    @Override
    public Optional<StateTransition> evaluate(final EventContext context) {
        // Parameters of another kind yield no transition here, whereas notificationParameters
        // throws for the same case.
        if (!(context.eventParameters() instanceof EventParameter.FloatingLimit params)) {
            return Optional.empty();
        }

        Float value = asFloat(context.monitoredValue());
        Float setpoint = resolveSetpoint(context, params.setpointReference());
        // A missing or non-numeric value or setpoint leaves the current state unchanged instead of
        // failing.
        if (value == null || setpoint == null) {
            return Optional.empty();
        }

        // For example, value 25 and setpoint 20 give diff 5. The low diff limit is subtracted
        // from the setpoint, so a low diff limit of 3 trips at diff -4.
        float diff = value - setpoint;
        float highLimit = params.highDiffLimit().value();
        float lowLimit = -params.lowDiffLimit().value();
        // The deadband is never used when entering an alarm state, only when deciding a return to
        // NORMAL.
        float deadband = params.deadband().value();

        EventState as = context.currentEventState();
        if (as == EventState.NORMAL) {
            // High is tested first, so if the limits overlap (for example a negative high diff
            // limit) the HIGH_LIMIT transition wins.
            if (diff > highLimit) {
                return Optional.of(new StateTransition(EventState.NORMAL, EventState.HIGH_LIMIT, params.timeDelay()));
            } else if (diff < lowLimit) {
                return Optional.of(new StateTransition(EventState.NORMAL, EventState.LOW_LIMIT, params.timeDelay()));
            }
            return Optional.empty();
        }

        if (as == EventState.HIGH_LIMIT) {
            // The jump straight to LOW_LIMIT must be tested before the deadband check, because any
            // diff below the low limit also satisfies diff <= highLimit - deadband and would
            // otherwise return to NORMAL.
            if (diff < lowLimit) {
                return Optional.of(new StateTransition(EventState.HIGH_LIMIT, EventState.LOW_LIMIT, params.timeDelay()));
            } else if (diff <= highLimit - deadband) {
                return Optional.of(new StateTransition(EventState.HIGH_LIMIT, EventState.NORMAL,
                        context.timeDelayNormal().orElse(params.timeDelay())));
            }
            return Optional.empty();
        }

        // This mirrors the HIGH_LIMIT case: with low diff limit 3 and deadband 1, a diff of -2 or more
        // returns to NORMAL.
        if (as == EventState.LOW_LIMIT) {
            if (diff > highLimit) {
                return Optional.of(new StateTransition(EventState.LOW_LIMIT, EventState.HIGH_LIMIT, params.timeDelay()));
            } else if (diff >= lowLimit + deadband) {
                return Optional.of(new StateTransition(EventState.LOW_LIMIT, EventState.NORMAL,
                        context.timeDelayNormal().orElse(params.timeDelay())));
            }
            return Optional.empty();
        }

        // Any other current event state yields no transition.
        return Optional.empty();
    }

    @Override
    public NotificationParameters notificationParameters(final EventContext context, final EventState fromState,
            final EventState toState) {
        if (!(context.eventParameters() instanceof EventParameter.FloatingLimit params)) {
            throw new IllegalStateException("FloatingLimitAlgo requires EventParameter.FloatingLimit");
        }

        // Unlike evaluate, a non-numeric monitored value or a missing setpoint throws here.
        float value = requireFloat(context.monitoredValue());
        Float setpointBoxed = resolveSetpoint(context, params.setpointReference());
        if (setpointBoxed == null) {
            throw new IllegalStateException("FloatingLimitAlgo requires a setpoint value");
        }
        float setpoint = setpointBoxed;

        // Value and setpoint are always sent as Real, even when the source was a double or an
        // integer.
        return new NotificationParameters.FloatingLimit(
                new Real(value),
                asBitString(context.statusFlags()),
                new Real(setpoint),
                errorLimit(fromState, toState, params));
    }

    /**
     * Returns null when additionalValues has no entry for the reference or when the entry is not
     * numeric.
     */
    private static Float resolveSetpoint(final EventContext context, final ObjectPropertyReference reference) {
        Encodable fromAdditional = context.additionalValues().get(reference);
        if (fromAdditional != null) {
            return asFloat(fromAdditional);
        }
        return null;
    }

    /**
     * Doubles and integers are narrowed to float, so integers above 2^24 (16777216) may be
     * rounded. Null and any other type give null.
     */
    private static Float asFloat(final Encodable value) {
        return switch (value) {
            case Real r -> r.value();
            case BacnetDouble d -> (float) d.value();
            case UnsignedInteger u -> (float) u.value();
            case SignedInteger s -> (float) s.value();
            case null, default -> null;
        };
    }

    private static float requireFloat(final Encodable value) {
        Float f = asFloat(value);
        if (f == null) {
            throw new IllegalStateException("FloatingLimitAlgo requires a numeric monitored value");
        }
        return f;
    }

    private static Real errorLimit(final EventState fromState, final EventState toState, final EventParameter.FloatingLimit params) {
        // Because toState is tested first, HIGH_LIMIT to LOW_LIMIT reports the low diff limit. The
        // limit is sent as the positive parameter, not the negated value used in evaluate. Pairs
        // such as NORMAL to NORMAL throw.
        if (toState == EventState.HIGH_LIMIT || (fromState == EventState.HIGH_LIMIT && toState == EventState.NORMAL)) {
            return params.highDiffLimit();
        }
        if (toState == EventState.LOW_LIMIT || (fromState == EventState.LOW_LIMIT && toState == EventState.NORMAL)) {
            return params.lowDiffLimit();
        }
        throw new IllegalArgumentException("Unexpected floating-limit transition from " + fromState + " to " + toState);
    }

    private static BitString asBitString(final StatusFlags flags) {
        // Bit order is in-alarm, fault, overridden, out-of-service.
        return new BitString(new boolean[] {
                flags.inAlarm(),
                flags.fault(),
                flags.overridden(),
                flags.outOfService()
        });
    }
}
