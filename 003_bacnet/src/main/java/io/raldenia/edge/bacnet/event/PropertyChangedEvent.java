package io.raldenia.edge.bacnet.event;

import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.Arrays;

/**
 * Event fired when a BACnet object property value changes.
 *
 * @param objectIdentifier the BACnet object identifier of the object whose property changed.
 * @param propertyIdentifier the {@link PropertyIdentifier} that changed.
 * @param valueBytes the raw encoded value bytes.
 */
public record PropertyChangedEvent(
        ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, byte[] valueBytes)
        implements BacnetEvent {

    /** Compact constructor that enforces non-null for all components and clones the byte array. */
    public PropertyChangedEvent {
        if (objectIdentifier == null || propertyIdentifier == null || valueBytes == null) {
            throw new IllegalArgumentException("PropertyChangedEvent fields cannot be null");
        }
        // Cloning here and in the accessor means neither the caller's array nor a returned copy
        // can change this event's bytes.
        valueBytes = valueBytes.clone();
    }

    /**
     * Override of the auto-generated accessor — returns a defensive copy.
     *
     * @return a copy of the raw value bytes.
     */
    public byte[] valueBytes() {
        return valueBytes.clone();
    }

    /**
     * A record's generated equals would compare the arrays by reference. This one compares byte
     * contents, so two events with equal bytes are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PropertyChangedEvent that)) {
            return false;
        }
        return objectIdentifier.equals(that.objectIdentifier)
                && propertyIdentifier.equals(that.propertyIdentifier)
                && Arrays.equals(valueBytes, that.valueBytes);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based equals.
        int result = objectIdentifier.hashCode();
        result = 31 * result + propertyIdentifier.hashCode();
        result = 31 * result + Arrays.hashCode(valueBytes);
        return result;
    }
}
