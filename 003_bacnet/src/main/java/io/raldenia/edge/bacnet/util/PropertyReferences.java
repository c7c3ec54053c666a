package io.raldenia.edge.bacnet.util;

import io.raldenia.edge.bacnet.type.constructed.PropertyReference;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Batches property references per object identifier, for requests that touch
 * several objects in one call.
 */
public final class PropertyReferences {

    /**
     * LinkedHashMap keeps objects in first-insertion order. Each list keeps references in the
     * order added.
     */
    private final Map<ObjectIdentifier, List<PropertyReference>> properties = new LinkedHashMap<>();

    /** Add a property reference by ObjectType + objectNumber. */
    public PropertyReferences add(final ObjectType objectType,
                                  final int objectNumber,
                                  final PropertyReference... refs) {
        return add(new ObjectIdentifier(objectType.number(), objectNumber), refs);
    }

    /** Add a property reference by object identifier directly. */
    public PropertyReferences add(final ObjectIdentifier oid, final PropertyReference... refs) {
        // The list is created before the loop, so an empty refs array still leaves an empty entry
        // for oid.
        final List<PropertyReference> list = getOidList(oid);
        for (final PropertyReference r : refs) list.add(r);
        return this;
    }

    /** Add a property by identifier (no array index). */
    public PropertyReferences add(final ObjectType objectType,
                                  final int objectNumber,
                                  final PropertyIdentifier... pids) {
        return add(new ObjectIdentifier(objectType.number(), objectNumber), pids);
    }

    /** Add a property by identifier (no array index) by object identifier. */
    public PropertyReferences add(final ObjectIdentifier oid, final PropertyIdentifier... pids) {
        final List<PropertyReference> list = getOidList(oid);
        // Each identifier becomes a reference with no array index. Repeats are appended.
        for (final PropertyIdentifier pid : pids) list.add(new PropertyReference(pid));
        return this;
    }

    /** Add an array-indexed reference. */
    public PropertyReferences addIndex(final ObjectIdentifier oid,
                                       final PropertyIdentifier pid,
                                       final UnsignedInteger propertyArrayIndex) {
        // Optional.of throws NullPointerException when propertyArrayIndex is null.
        getOidList(oid).add(new PropertyReference(pid, Optional.of(propertyArrayIndex)));
        return this;
    }

    /** Merge in references from another {@link PropertyReferences}, skipping duplicates. */
    public PropertyReferences add(final PropertyReferences that) {
        for (final var e : that.properties.entrySet()) {
            // Every object in that gets an entry here, even if its list is empty.
            final List<PropertyReference> existing = properties.computeIfAbsent(
                    e.getKey(), k -> new ArrayList<>());
            for (final PropertyReference r : e.getValue()) {
                // Equality is decided by PropertyReference.equals. Repeats within that are
                // collapsed, but duplicates added earlier with add stay. Each check scans the
                // whole list.
                if (!existing.contains(r)) existing.add(r);
            }
        }
        return this;
    }

    /** Get all (oid → [references]) mappings. */
    public Map<ObjectIdentifier, List<PropertyReference>> getProperties() {
        // The map is read-only, but the lists inside it are the live ones.
        return Collections.unmodifiableMap(properties);
    }

    /** Convenience: total number of property references across all objects. */
    public int size() {
        int count = 0;
        // Objects with empty lists add zero.
        for (final List<PropertyReference> l : properties.values()) count += l.size();
        return count;
    }

    private List<PropertyReference> getOidList(final ObjectIdentifier oid) {
        return properties.computeIfAbsent(oid, k -> new ArrayList<>());
    }
}
