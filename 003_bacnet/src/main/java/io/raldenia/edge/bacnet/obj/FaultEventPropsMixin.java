package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;

/**
 * The writable fault-algorithm inputs shared by objects that opt into intrinsic fault reporting:
 * {@code FAULT_PARAMETERS} (a {@link FaultParameter}) and {@code RELIABILITY_EVALUATION_INHIBIT} (a
 * {@link BacnetBoolean}). The mixin registers both (supplier + decoding writable setter) onto the
 * owning object and holds no reference to it.
 *
 * <p>{@link #faultParameters()} and {@link #reliabilityEvaluationInhibit()} are meant to be passed to
 * {@code newIntrinsicReporting(...).setFaultReporting(...)}.
 */
final class FaultEventPropsMixin {

    private volatile FaultParameter faultParameters;
    /**
     * Volatile because the fault algorithm reads it through the accessor.
     */
    private volatile boolean reliabilityEvaluationInhibit;

    /**
     * Wires the mixin's registrations onto {@code owner}, starting from the given
     * {@code FAULT_PARAMETERS}; {@code RELIABILITY_EVALUATION_INHIBIT} starts {@code FALSE}.
     *
     * @param owner              the object whose property bag this mixin registers onto
     * @param faultParameters    the initial {@code FAULT_PARAMETERS} value
     */
    FaultEventPropsMixin(final BacnetObject owner, final FaultParameter faultParameters) {
        // The owner is only used for registration; the lambdas capture this mixin and not the
        // owner.
        this.faultParameters = faultParameters;

        // No constraints are enforced at write time, so decode-then-set is folded directly into
        // each setter.
        owner.registerProperty(PropertyIdentifier.FAULT_PARAMETERS, () -> this.faultParameters);
        owner.registerProperty(
                PropertyIdentifier.RELIABILITY_EVALUATION_INHIBIT,
                () -> new BacnetBoolean(this.reliabilityEvaluationInhibit));

        // A write replaces the whole FaultParameter, with no validation beyond decoding.
        owner.registerWritableProperty(
                PropertyIdentifier.FAULT_PARAMETERS,
                v -> this.faultParameters = BacnetObject.decodeSingleValue(v, FaultParameter::decode));
        owner.registerWritableProperty(
                PropertyIdentifier.RELIABILITY_EVALUATION_INHIBIT,
                v -> this.reliabilityEvaluationInhibit =
                        BacnetObject.decodeSingleValue(v, BacnetBoolean::decode).value());
    }

    /**
     * Returns the current {@code FAULT_PARAMETERS}.
     *
     * @return the current fault parameters
     */
    FaultParameter faultParameters() {
        // Returns the current value, so reporting wired through this accessor picks up later
        // writes.
        return faultParameters;
    }

    /**
     * Returns the current {@code RELIABILITY_EVALUATION_INHIBIT}.
     *
     * @return the current flag
     */
    boolean reliabilityEvaluationInhibit() {
        return reliabilityEvaluationInhibit;
    }
}
