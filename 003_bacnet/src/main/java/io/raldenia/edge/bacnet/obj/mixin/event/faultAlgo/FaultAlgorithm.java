package io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo;

import io.raldenia.edge.bacnet.type.enumerated.Reliability;

import java.util.Optional;

/**
 * A FaultAlgorithm is the runtime counterpart to a {@link
 * io.raldenia.edge.bacnet.type.constructed.FaultParameter} - that is to say, a
 * FaultParameter is the declaration, stored in the obj instance, nothing more.
 * The FaultAlgorithm is instantiated at runtime, and used to evaluate whether
 * new input should be marked faulted.
 *
 * The FaultAlgorithm implementation is stateful, and then only to remember what
 * state value led to a fault result. The FaultAlgorithm SHOULD NOT store other
 * state.
 *
 * This whole thing assumes that the limits / states to be compared against
 * don't vary at runtime. If they do, fix that or change this, otherwise this
 * code may behave inconsistently.
 */
public interface FaultAlgorithm {
    /**
     * Returns a reliability only when a transition is due. Empty means keep the current
     * reliability, and is also returned when the parameters or the value are of a type the
     * algorithm does not handle.
     */
    Optional<Reliability> evaluate(final FaultContext ctx);
}
