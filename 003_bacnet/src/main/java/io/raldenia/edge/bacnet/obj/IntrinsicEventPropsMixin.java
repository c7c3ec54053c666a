/*
 * Keeps the event type and event parameters for an owning object and, while being constructed,
 * registers a read supplier and a write handler for each on that owner. The closures read and
 * assign this instance's volatile fields, so a value decoded by a write is what the next read of
 * the owner returns.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.constructed.EventParameter;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;

/**
 * Shared state and registration for the two intrinsic-event properties
 * {@code EVENT_TYPE} and {@code EVENT_PARAMETERS}, registered on an owning object.
 */
final class IntrinsicEventPropsMixin {

    /**
     * Starts as NONE and changes only when a write to the owner's EVENT_TYPE property decodes a
     * new value.
     */
    private volatile EventType eventType = EventType.NONE;
    private volatile EventParameter eventParameters;

    IntrinsicEventPropsMixin(BacnetObject owner, EventParameter initialParameters) {
        this.eventParameters = initialParameters;

        owner.registerProperty(PropertyIdentifier.EVENT_TYPE,
                () -> eventType);
        owner.registerProperty(PropertyIdentifier.EVENT_PARAMETERS,
                () -> eventParameters);

        // Each handler decodes exactly one value with the type's own decoder and replaces the
        // field whole.
        owner.registerWritableProperty(PropertyIdentifier.EVENT_TYPE, valueBytes ->
                eventType = BacnetObject.decodeSingleValue(valueBytes, EventType::decode));
        owner.registerWritableProperty(PropertyIdentifier.EVENT_PARAMETERS, valueBytes ->
                eventParameters = BacnetObject.decodeSingleValue(valueBytes, EventParameter::decode));
    }

    EventType eventType() {
        return eventType;
    }

    EventParameter eventParameters() {
        return eventParameters;
    }
}
