package io.raldenia.edge.bacnet.util;

import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Batches property values per device → object identifier.
 */
public final class DeviceObjectPropertyReferenceValues {

    /**
     * LinkedHashMap keeps devices in the order they were first added, so iteration follows that
     * order.
     */
    private final Map<Integer, PropertyReferenceValues> properties = new LinkedHashMap<>();

    /** Add values by deviceId + objectType + objectNumber. */
    public DeviceObjectPropertyReferenceValues add(final int deviceId,
                                                    final ObjectType objectType,
                                                    final int objectNumber,
                                                    final PropertyValue... values) {
        return add(deviceId, new ObjectIdentifier(objectType.number(), objectNumber), values);
    }

    /** Add values by deviceId + object identifier. */
    public DeviceObjectPropertyReferenceValues add(final int deviceId,
                                                    final ObjectIdentifier oid,
                                                    final PropertyValue... values) {
        // Appends every value as given, duplicates included. Only merging a whole batch skips
        // duplicates.
        getDeviceProperties(deviceId).add(oid, values);
        return this;
    }

    /** Merge a per-device value batch in. */
    public DeviceObjectPropertyReferenceValues add(final int deviceId,
                                                    final PropertyReferenceValues values) {
        // Values already present for an object are skipped.
        getDeviceProperties(deviceId).add(values);
        return this;
    }

    /** Get the per-device batch (creating it if absent). */
    public PropertyReferenceValues getDeviceProperties(final int deviceId) {
        // Calling this creates and stores an empty batch, so a plain lookup adds the device to the
        // map.
        return properties.computeIfAbsent(deviceId, k -> new PropertyReferenceValues());
    }

    /** Get all per-device batches keyed by deviceId. */
    public Map<Integer, PropertyReferenceValues> getProperties() {
        // The outer map is read-only, but the per-device batches it returns are live and can still
        // be changed.
        return Collections.unmodifiableMap(properties);
    }
}
