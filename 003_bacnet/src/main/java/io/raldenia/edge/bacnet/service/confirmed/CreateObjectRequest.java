/*
 * Encodes and decodes the create object request: a required object type, an optional object
 * identifier and a list of initial property values. An empty list is not written at all. Decoding
 * turns the absence of tag 2 back into an empty list, so an empty list and an absent one cannot be
 * told apart. Decoding reads the optional fields with a peek loop that stops at the first tag it
 * does not recognise.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * CreateObject request:
 *     objectType          [0] BACnetObjectType,
 *     objectIdentifier    [1] BACnetObjectIdentifier OPTIONAL,
 *     listOfInitialValues [2] SEQUENCE OF BACnetPropertyValue OPTIONAL
 */
public record CreateObjectRequest(
        ObjectType objectType,
        Optional<ObjectIdentifier> objectIdentifier,
        List<PropertyValue> listOfInitialPropertyValues
) implements Encodable {

    /**
     * Context tag numbers shared by encode and decode.
     */
    private static final int OBJECT_TYPE_TAG = 0;
    private static final int OBJECT_IDENTIFIER_TAG = 1;
    private static final int INITIAL_PROPERTY_VALUES_TAG = 2;

    public CreateObjectRequest {
        if (objectType == null) {
            throw new IllegalArgumentException("CreateObjectRequest objectType cannot be null");
        } else if (objectIdentifier == null) {
            throw new IllegalArgumentException("CreateObjectRequest objectIdentifier cannot be null");
        } else if (listOfInitialPropertyValues == null) {
            throw new IllegalArgumentException("CreateObjectRequest listOfInitialPropertyValues cannot be null");
        }

        // Stores an unmodifiable copy so the caller's list cannot change the request after
        // construction.
        listOfInitialPropertyValues = List.copyOf(listOfInitialPropertyValues);
    }

    /**
     * @return the listOfInitialPropertyValues
     */
    public List<PropertyValue> listOfInitialPropertyValues() {
        // Returns a further unmodifiable copy, so callers cannot modify the stored values.
        return List.copyOf(listOfInitialPropertyValues);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectType.encode(buffer, OBJECT_TYPE_TAG);

        objectIdentifier.ifPresent(id -> id.encode(buffer, OBJECT_IDENTIFIER_TAG));

        // Skipping the tags for an empty list keeps the optional field absent rather than sending
        // an empty bracketed list.
        if (!listOfInitialPropertyValues.isEmpty()) {
            buffer.writeOpeningTag(INITIAL_PROPERTY_VALUES_TAG);

            for (PropertyValue value : listOfInitialPropertyValues) {
                value.encode(buffer);
            }

            buffer.writeClosingTag(INITIAL_PROPERTY_VALUES_TAG);
        }
    }

    public static CreateObjectRequest decode(final DecodeBuffer buffer) {
        final ObjectType objectType = ObjectType.decode(buffer, OBJECT_TYPE_TAG);
        Optional<ObjectIdentifier> objectIdentifier = Optional.empty();
        // Stays an empty list unless a tag-2 list is found below.
        List<PropertyValue> initialValues = Collections.emptyList();

        // Accepts tags 1 and 2 in either order. A repeated tag replaces the earlier value. The
        // loop ends at the buffer's end, at an application tag, or at any other context number,
        // leaving those bytes unread.
        while (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();

            if (!next.isContextSpecific()) {
                break;
            } else if (next.number() == OBJECT_IDENTIFIER_TAG) {
                objectIdentifier = Optional.of(ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG));
            } else if (next.number() == INITIAL_PROPERTY_VALUES_TAG) {
                // Consumes opening tag 2 and reads property values until a closing tag is peeked,
                // then consumes that closing tag. An opening tag followed directly by a closing
                // tag gives an empty list.
                buffer.readTag();

                final List<PropertyValue> values = new ArrayList<>();
                while (!buffer.peekTag().closing()) {
                    values.add(PropertyValue.decode(buffer));
                }

                buffer.readTag();
                initialValues = values;
            } else {
                break;
            }
        }

        return new CreateObjectRequest(objectType, objectIdentifier, initialValues);
    }
}
