package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code BACnetCOVSubscriptionSpecification}.
 * <p>
 * A list of {@link PropertyReference} monitored together for a single monitored object.
 * Encoded as the monitored object identifier with context tag 0, followed by the list of
 * {@link PropertyReference} elements enclosed in opening and closing tags 1.
 */
public record CovSubscriptionSpecification(
        ObjectIdentifier monitoredObject,
        List<PropertyReference> listOfCovReferences) implements Encodable {

    private static final int MONITORED_OBJECT_TAG = 0;
    private static final int COV_REFERENCES_TAG = 1;

    /** Canonical constructor; the list is defensively copied and must be non-null. */
    public CovSubscriptionSpecification {
        if (monitoredObject == null || listOfCovReferences == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // List.copyOf makes the stored list unmodifiable and rejects null elements.
        listOfCovReferences = List.copyOf(listOfCovReferences);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Both fields are required. The references are always wrapped in tag 1, even when the list
        // is empty.
        monitoredObject.encode(buffer, MONITORED_OBJECT_TAG);
        buffer.writeOpeningTag(COV_REFERENCES_TAG);
        for (PropertyReference reference : listOfCovReferences) {
            reference.encode(buffer);
        }
        buffer.writeClosingTag(COV_REFERENCES_TAG);
    }

    /** Decodes a {@code BACnetCOVSubscriptionSpecification} from an already-positioned buffer. */
    public static CovSubscriptionSpecification decode(final DecodeBuffer buffer) {
        final ObjectIdentifier monitoredObject = ObjectIdentifier.decode(buffer, MONITORED_OBJECT_TAG);
        ConstructedTags.requireOpeningTag(buffer, COV_REFERENCES_TAG);
        final List<PropertyReference> references = new ArrayList<>();
        // The list ends at the first closing tag of any number, and requireClosingTag rejects it
        // unless it is 1. An immediate closing tag gives an empty list.
        while (!buffer.peekTag().closing()) {
            references.add(PropertyReference.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, COV_REFERENCES_TAG);
        return new CovSubscriptionSpecification(monitoredObject, references);
    }
}
