package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.obj.BacnetObject;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;

import java.util.List;
import java.util.Set;

/**
 * Resolves the {@code Property_List} pseudo-property on demand. When a {@code ReadProperty} request targets
 * {@code Property_List}, the object's current set of registered property identifiers defines the answer.
 * {@code Object_Identifier}, {@code Object_Name}, {@code Object_Type} and {@code Property_List} itself are
 * excluded.
 */
public final class PropertyListMixin extends AbstractMixin {

    private static final Set<PropertyIdentifier> EXCLUDED = Set.of(
            PropertyIdentifier.OBJECT_IDENTIFIER, PropertyIdentifier.OBJECT_NAME, PropertyIdentifier.OBJECT_TYPE, PropertyIdentifier.PROPERTY_LIST);

    private List<Encodable> propertyList = List.of();

    public PropertyListMixin(final BacnetObject owner) {
        super(owner);
    }

    @Override
    public void beforeReadProperty(final PropertyIdentifier pid) {
        if (pid != PropertyIdentifier.PROPERTY_LIST) {
            return;
        }
        // The list is rebuilt only when Property_List is read. Until the first such read,
        // propertyList() returns an empty list.
        propertyList = owner.registeredPropertyIdentifiers().stream()
                .filter(p -> !EXCLUDED.contains(p))
                .map(Encodable.class::cast)
                .toList();
    }

    public List<Encodable> propertyList() {
        // Callers get an unmodifiable copy of the snapshot from the last Property_List read.
        return List.copyOf(propertyList);
    }
}
