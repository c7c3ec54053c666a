package io.raldenia.edge.bacnet.util;

import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Batches {@link PropertyValue}s per object identifier.
 */
public final class PropertyReferenceValues {

    /**
     * LinkedHashMap keeps objects in first-insertion order. Each list keeps its values in the
     * order added.
     */
    private final Map<ObjectIdentifier, List<PropertyValue>> properties = new LinkedHashMap<>();

    /** Add property values by ObjectType + objectNumber. Multiple values per OID supported. */
    public PropertyReferenceValues add(final ObjectType objectType,
                                        final int objectNumber,
                                        final PropertyValue... values) {
        return add(new ObjectIdentifier(objectType.number(), objectNumber), values);
    }

    /** Add property values by object identifier directly. */
    public PropertyReferenceValues add(final ObjectIdentifier oid, final PropertyValue... values) {
        // The list is created before the loop, so an empty values array still leaves an empty
        // entry for oid.
        final List<PropertyValue> list = getOidList(oid);
        // Appends all values, duplicates included.
        for (final PropertyValue v : values) list.add(v);
        return this;
    }

    /** Merge in values from another {@link PropertyReferenceValues}, skipping duplicates. */
    public PropertyReferenceValues add(final PropertyReferenceValues that) {
        for (final var e : that.properties.entrySet()) {
            // Every object in that gets an entry here, even if its list is empty.
            final List<PropertyValue> existing = properties.computeIfAbsent(
                    e.getKey(), k -> new ArrayList<>());
            for (final PropertyValue v : e.getValue()) {
                // Equality is decided by PropertyValue.equals. Repeats within that are also
                // collapsed, but duplicates added earlier with add stay. Each check scans the
                // whole list.
                if (!existing.contains(v)) existing.add(v);
            }
        }
        return this;
    }

    /** Get all (oid → [PropertyValue]) mappings. */
    public Map<ObjectIdentifier, List<PropertyValue>> getProperties() {
        // The map is read-only, but the lists inside it are the live ones.
        return Collections.unmodifiableMap(properties);
    }

    /** Convenience: total number of values across all objects. */
    public int size() {
        int count = 0;
        // Objects with empty lists add zero.
        for (final List<PropertyValue> l : properties.values()) count += l.size();
        return count;
    }

    private List<PropertyValue> getOidList(final ObjectIdentifier oid) {
        return properties.computeIfAbsent(oid, k -> new ArrayList<>());
    }
}
