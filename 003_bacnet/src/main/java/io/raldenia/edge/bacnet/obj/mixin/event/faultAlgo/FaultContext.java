package io.raldenia.edge.bacnet.obj.mixin.event.faultAlgo;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.FaultParameter;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;

import java.util.Map;
import java.util.Optional;

/**
 * Input to one evaluation. Only the new value, the current reliability and the fault parameters
 * are required. The other members default to empty.
 */
public interface FaultContext {
    /**
     * Empty means no previous value is known. FaultStateAlgo treats that as a changed value and
     * re-reports the fault.
     */
    default Optional<Encodable> oldMonitoredValue() {
        return Optional.empty();
    }

    Encodable newMonitoredValue();

    /**
     * May be null. The algorithms shown treat null as NO_FAULT_DETECTED.
     */
    Reliability currentReliability();

    FaultParameter faultParameters();

    /**
     * What we need to do here is record a list of additional (property)
     * values/object identifiers that the fault algorithm may ask for. For a fault
     * algorithm that does not need additional values (for instance #1, which
     * needs only the monitored property value) we can return nothing.
     */
    default Map<ObjectPropertyReference, Encodable> additionalValues() {
        return Map.of();
    }

    /**
     * If the fault algorithm is monitoring an Object over the network, then how
     * does it identify it? At the moment I suspect it must be part of the context.
     *
     * @return object / property reference pointing to the object/property for
     * which the fault functions under study is monitoring.
     */
    default Optional<ObjectPropertyReference> monitoredObjectReference() {
        return Optional.empty();
    }
}
