/*
 * Decides the next reliability of a life-safety point from its new state and the current mode,
 * which is read from the context's additional values. evaluate returns a Reliability only when a
 * transition is due and an empty Optional otherwise. Two fields remember the state and mode behind
 * the latest fault result, so a later call can re-report MULTI_STATE_FAULT when either one
 * changes. Each instance carries that memory between calls, so each monitored point needs its own
 * instance.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyMode;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyState;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;

import java.util.Objects;
import java.util.Optional;

/**
 * FaultAlgorithm for the case where the fault parameter type is
 * FAULT_LIFE_SAFETY. This algorithm monitors the mode reference and the monitored life-safety point.
 */
public final class FaultLifeSafetyAlgo implements FaultAlgorithm {
    private LifeSafetyState lastState;
    private LifeSafetyMode lastMode;

    public FaultLifeSafetyAlgo() {
    }

    @Override
    public Optional<Reliability> evaluate(final FaultContext ctx) {
        FaultParameter params = ctx.faultParameters();
        // Any other parameter kind, or a monitored value that is not a LifeSafetyState, gives an
        // empty result and leaves the remembered state alone.
        if (params instanceof FaultParameter.FaultLifeSafety p) {
            // monitored value is only considered here in terms of asking whether it will generate a fault
            Encodable newValue = ctx.newMonitoredValue();
            if (newValue instanceof LifeSafetyState monitoredValue) {
                // mode value is another special case
                LifeSafetyMode mode = resolveMode(ctx, p);
                // The mode must be present in additionalValues and must be a LifeSafetyMode.
                // Otherwise this throws NullPointerException before any reliability is decided.
                Objects.requireNonNull(mode, "FaultLifeSafetyAlgo requires a life-safety mode");

                Reliability current = currentReliability(ctx);

                // the state is in fault if its value equals an element of listOfFaultValues
                boolean isFaultValue = p.listOfFaultValues().stream()
                        .anyMatch(fault -> fault.value() == monitoredValue.number());

                Reliability newReliability;
                // Only NO_FAULT_DETECTED can enter a fault, and only MULTI_STATE_FAULT can leave
                // or re-report one; any other current reliability falls through to no transition.
                // Example: the fault list holds 3 and the current reliability is
                // NO_FAULT_DETECTED, so state 3 gives MULTI_STATE_FAULT; a later state 5 gives
                // NO_FAULT_DETECTED.
                if (current == Reliability.NO_FAULT_DETECTED && isFaultValue) {
                    newReliability = Reliability.MULTI_STATE_FAULT;
                    lastState = monitoredValue;
                    lastMode = mode;
                } else if (current == Reliability.MULTI_STATE_FAULT && !isFaultValue) {
                    newReliability = Reliability.NO_FAULT_DETECTED;
                    lastState = null;
                    lastMode = null;
                } else if (current == Reliability.MULTI_STATE_FAULT && isFaultValue
                        && !mode.equals(lastMode)) {
                    // Reached while still faulted when the mode differs from the remembered one.
                    // While lastMode is null, as on a fresh instance, any fault value lands here.
                    newReliability = Reliability.MULTI_STATE_FAULT;
                    lastState = monitoredValue;
                    lastMode = mode;
                } else if (current == Reliability.MULTI_STATE_FAULT && isFaultValue
                        && !monitoredValue.equals(lastState)) {
                    // Same mode but a different fault state, such as fault list {3, 4} moving from
                    // 3 to 4, re-reports MULTI_STATE_FAULT and records the new state.
                    newReliability = Reliability.MULTI_STATE_FAULT;
                    lastState = monitoredValue;
                    lastMode = mode;
                } else {
                    // no transition
                    return Optional.empty();
                }
                return Optional.of(newReliability);
            }
        }
        return Optional.empty();
    }

    private static LifeSafetyMode resolveMode(final FaultContext ctx, final FaultParameter.FaultLifeSafety params) {
        DeviceObjectPropertyReference modeReference = params.modePropertyReference();
        // Only the object, property and array index form the lookup key, so the context must key
        // the mode value the same way.
        ObjectPropertyReference ref = new ObjectPropertyReference(
                modeReference.objectIdentifier(),
                modeReference.propertyIdentifier(),
                modeReference.propertyArrayIndex());
        Encodable modeValue = ctx.additionalValues().get(ref);
        return modeValue instanceof LifeSafetyMode lifeSafetyMode ? lifeSafetyMode : null;
    }

    private static Reliability currentReliability(final FaultContext ctx) {
        return ctx.currentReliability() == null
                ? Reliability.NO_FAULT_DETECTED
                : ctx.currentReliability();
    }
}
