/*
 * Reports MULTI_STATE_FAULT when the monitored value matches an entry of the fault-value list in
 * the parameters, and clears it when the value no longer matches. The class keeps no state of its
 * own. A fault already in force is re-reported only when the value differs from the context's old
 * monitored value.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.PropertyStates;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * FaultAlgorithm for the case where the fault parameter type is
 * FAULT_STATE.
 */
public final class FaultStateAlgo implements FaultAlgorithm {
    public FaultStateAlgo() {
    }

    @Override
    public Optional<Reliability> evaluate(final FaultContext ctx) {
        FaultParameter params = ctx.faultParameters();
        if (params instanceof FaultParameter.FaultState p) {
            Reliability current = currentReliability(ctx);
            Encodable newValue = ctx.newMonitoredValue();
            boolean isFaultValue = isFaultValue(newValue, p.listOfFaultValues());

            Reliability newReliability;
            // Example: the fault list holds state A. With the current reliability
            // NO_FAULT_DETECTED, value A gives MULTI_STATE_FAULT, and a later value B gives
            // NO_FAULT_DETECTED. Any other current reliability gives no transition.
            if (current == Reliability.NO_FAULT_DETECTED && isFaultValue) {
                newReliability = Reliability.MULTI_STATE_FAULT;
            } else if (current == Reliability.MULTI_STATE_FAULT && !isFaultValue) {
                newReliability = Reliability.NO_FAULT_DETECTED;
            } else if (current == Reliability.MULTI_STATE_FAULT && isFaultValue
                    && valueChanged(newValue, ctx)) {
                newReliability = Reliability.MULTI_STATE_FAULT;
            } else {
                return Optional.empty();
            }
            return Optional.of(newReliability);
        }
        return Optional.empty();
    }

    private static boolean isFaultValue(final Encodable newValue,
            final List<PropertyStates> faultValues) {
        // A value that is itself a PropertyStates is matched by equality against whole entries.
        // Any other value is compared with each entry's inner state.
        if (newValue instanceof PropertyStates ps) {
            return faultValues.contains(ps);
        }
        for (final PropertyStates pv : faultValues) {
            if (Objects.equals(newValue, pv.state())) {
                return true;
            }
        }
        return false;
    }

    private static boolean valueChanged(final Encodable newValue, final FaultContext ctx) {
        // With no old value supplied, every fault value counts as a change, so MULTI_STATE_FAULT
        // is re-reported on each call.
        return ctx.oldMonitoredValue().isEmpty()
                || !Objects.equals(newValue, ctx.oldMonitoredValue().get());
    }

    private static Reliability currentReliability(final FaultContext ctx) {
        return ctx.currentReliability() == null
                ? Reliability.NO_FAULT_DETECTED
                : ctx.currentReliability();
    }
}
