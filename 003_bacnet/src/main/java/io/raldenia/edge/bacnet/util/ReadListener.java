package io.raldenia.edge.bacnet.util;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * Per-element progress callback for property reads.
 */
@FunctionalInterface
public interface ReadListener {

    /**
     * Per-step callback during read operations.
     *
     * @param percent          progress estimate
     * @param index            auxiliary index
     * @param objectId         object identifier currently being processed
     * @param propertyId       property identifier the value came from
     * @param subPropertyIndex index for array properties
     * @param value            the decoded value
     * @return the listener's decision, interpreted by the caller
     */
    boolean progress(double percent,
                     int index,
                     ObjectIdentifier objectId,
                     PropertyIdentifier propertyId,
                     UnsignedInteger subPropertyIndex,
                     Encodable value);
}
