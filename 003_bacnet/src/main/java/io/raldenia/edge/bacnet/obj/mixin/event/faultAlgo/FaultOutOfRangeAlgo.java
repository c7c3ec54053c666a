/*
 * Compares a numeric monitored value with the min and max normal limits in the fault parameters,
 * giving NO_FAULT_DETECTED, UNDER_RANGE or OVER_RANGE. The value and both limits are converted to
 * double on every call. The context's current reliability selects which transitions apply, and the
 * class keeps no state between calls.
 */
package io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo;

import io.raldenia.edge.bacnet.client.BacnetValueReader;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetDouble;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * FaultAlgorithm for the case where the fault parameter type is
 * FAULT_OUT_OF_RANGE.
 */
public final class FaultOutOfRangeAlgo implements FaultAlgorithm {
    public FaultOutOfRangeAlgo() {}

    @Override
    public Optional<Reliability> evaluate(final FaultContext ctx) {
        FaultParameter params = ctx.faultParameters();
        if (params instanceof FaultParameter.FaultOutOfRange p) {
            Encodable value = ctx.newMonitoredValue();
            double newValue = toDouble(value);
            double min = toDouble(decode(p.minNormalValue().value()));
            double max = toDouble(decode(p.maxNormalValue().value()));

            Reliability current = currentReliability(ctx);
            Reliability newReliability;
            // Comparisons are strict, so a value equal to a limit is normal. Example with min 10
            // and max 50: from NO_FAULT_DETECTED, 5 gives UNDER_RANGE. From UNDER_RANGE, 60 gives
            // OVER_RANGE because that branch is tested before the return to normal, 30 gives
            // NO_FAULT_DETECTED, and 8 gives no transition. A NaN value fails every comparison and
            // gives no transition.
            if (current == Reliability.NO_FAULT_DETECTED && newValue < min) {
                newReliability = Reliability.UNDER_RANGE;
            } else if (current == Reliability.NO_FAULT_DETECTED && newValue > max) {
                newReliability = Reliability.OVER_RANGE;
            } else if (current == Reliability.UNDER_RANGE && newValue > max) {
                newReliability = Reliability.OVER_RANGE;
            } else if (current == Reliability.OVER_RANGE && newValue < min) {
                newReliability = Reliability.UNDER_RANGE;
            } else if (current == Reliability.UNDER_RANGE && newValue >= min) {
                newReliability = Reliability.NO_FAULT_DETECTED;
            } else if (current == Reliability.OVER_RANGE && newValue <= max) {
                newReliability = Reliability.NO_FAULT_DETECTED;
            } else {
                return Optional.empty();
            }
            return Optional.of(newReliability);
        }
        return Optional.empty();
    }

    private static Encodable decode(final ApplicationValue value) {
        EncodeBuffer buf = new EncodeBuffer();
        value.encode(buf);
        return BacnetValueReader.decode(DecodeBuffer.wrap(buf.toByteArray()));
    }

    private static double toDouble(final Encodable value) {
        return switch (value) {
            case Real r -> r.value();
            case BacnetDouble d -> d.value();
            case UnsignedInteger u -> u.value();
            case SignedInteger s -> s.value();
            // Only these four numeric kinds are accepted, both for the monitored value and for the
            // limits.
            default -> throw new IllegalArgumentException(
                    "Unsupported numeric type for fault out-of-range: " + value.getClass());
        };
    }

    private static Reliability currentReliability(final FaultContext ctx) {
        // A null reliability counts as NO_FAULT_DETECTED, which lets the first two branches start
        // a fault.
        return ctx.currentReliability() == null
                ? Reliability.NO_FAULT_DETECTED
                : ctx.currentReliability();
    }
}
