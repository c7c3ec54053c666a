package io.raldenia.edge.bacnet.util;

import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Batches multiple {@link PropertyReferences} per device, keyed by deviceId.
 *
 * <p>Use this when reading property values across many devices in one logical
 * call without having to manage one {@code PropertyReferences} per device.
 */
public final class DeviceObjectPropertyReferences {

    /**
     * LinkedHashMap keeps devices in the order they were first added.
     */
    private final Map<Integer, PropertyReferences> properties = new LinkedHashMap<>();

    /** Add property references by deviceId + objectType + objectNumber. */
    public DeviceObjectPropertyReferences add(final int deviceId,
                                              final ObjectType objectType,
                                              final int objectNumber,
                                              final PropertyIdentifier... pids) {
        return add(deviceId, new ObjectIdentifier(objectType.number(), objectNumber), pids);
    }

    /** Add property references by deviceId + object identifier. */
    public DeviceObjectPropertyReferences add(final int deviceId,
                                              final ObjectIdentifier oid,
                                              final PropertyIdentifier... pids) {
        // The device entry is created even when pids is empty. No object entry is added in that
        // case.
        final PropertyReferences refs = getDeviceProperties(deviceId);
        // Each identifier becomes its own reference with no array index. Repeats are appended, not
        // collapsed.
        for (final PropertyIdentifier pid : pids) refs.add(oid, pid);
        return this;
    }

    /** Add an array-index reference by deviceId + objectType + objectNumber. */
    public DeviceObjectPropertyReferences addIndex(final int deviceId,
                                                   final ObjectType objectType,
                                                   final int objectNumber,
                                                   final PropertyIdentifier pid,
                                                   final int pin) {
        // pin is the property array index, wrapped as an UnsignedInteger.
        return addIndex(deviceId, new ObjectIdentifier(objectType.number(), objectNumber), pid, new UnsignedInteger(pin));
    }

    /** Add an array-index reference by deviceId + object identifier. */
    public DeviceObjectPropertyReferences addIndex(final int deviceId,
                                                   final ObjectIdentifier oid,
                                                   final PropertyIdentifier pid,
                                                   final UnsignedInteger pin) {
        // Added without a duplicate check.
        getDeviceProperties(deviceId).addIndex(oid, pid, pin);
        return this;
    }

    /** Merge a per-device {@link PropertyReferences} batch in. */
    public DeviceObjectPropertyReferences add(final int deviceId, final PropertyReferences refs) {
        // References already present for an object are skipped.
        getDeviceProperties(deviceId).add(refs);
        return this;
    }

    /** Get the per-device batch (creating it if absent). */
    public PropertyReferences getDeviceProperties(final int deviceId) {
        // Calling this creates and stores an empty batch, so a plain lookup adds the device to the
        // map.
        return properties.computeIfAbsent(deviceId, k -> new PropertyReferences());
    }

    /** Get all per-device batches, keyed by deviceId. */
    public Map<Integer, PropertyReferences> getProperties() {
        // The outer map is read-only, but the per-device batches are live.
        return Collections.unmodifiableMap(properties);
    }

    /** Convenience: total number of property references across all devices. */
    public int size() {
        int count = 0;
        // Counts references, not devices or objects. A duplicate added through add counts once per
        // copy.
        for (final PropertyReferences r : properties.values()) count += r.size();
        return count;
    }
}
