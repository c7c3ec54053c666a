package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration record — {@code SEQUENCE {object-identifier [0],
 * property-values [1] List of Property-Value}}.
 */
public final class ConfigurationRecord implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_VALUES_TAG = 1;

    private final ObjectIdentifier objectIdentifier;
    private final List<PropertyValue> propertyValues;

    /**
     * Creates a configuration record for the given object with its property values.
     *
     * @param objectIdentifier the object being configured
     * @param propertyValues the property values to apply
     */
    public ConfigurationRecord(final ObjectIdentifier objectIdentifier, final List<PropertyValue> propertyValues) {
        this.objectIdentifier = objectIdentifier;
        // List.copyOf takes an unmodifiable snapshot and throws NullPointerException for a null
        // list or null elements.
        this.propertyValues = List.copyOf(propertyValues);
    }

    /**
     * Returns the object being configured.
     */
    public ObjectIdentifier objectIdentifier() {
        return objectIdentifier;
    }

    /**
     * Returns the property values to apply.
     */
    public List<PropertyValue> propertyValues() {
        return propertyValues;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The identifier is first encoded into a scratch buffer, so its byte length is known
        // before context tag 0 is written with that length. The wrapped bytes are whatever
        // objectIdentifier.encode writes.
        final EncodeBuffer oid = new EncodeBuffer();
        objectIdentifier.encode(oid);
        buffer.writeTag(OBJECT_IDENTIFIER_TAG, TagClass.CONTEXT_SPECIFIC, oid.toByteArray().length);
        buffer.writeBytes(oid.toByteArray());

        // An empty list still writes opening tag 1 immediately followed by closing tag 1.
        buffer.writeOpeningTag(PROPERTY_VALUES_TAG);
        for (PropertyValue value : propertyValues) {
            value.encode(buffer);
        }
        buffer.writeClosingTag(PROPERTY_VALUES_TAG);
    }

    /**
     * Decodes a configuration record from an already-positioned buffer.
     *
     * @param buffer the decode buffer positioned at the record's first tag
     * @return the configuration record
     */
    public static ConfigurationRecord decode(final DecodeBuffer buffer) {
        final Tag objectTag = buffer.readTag();
        // A negative length is rejected before it is cast to int and used as a byte count.
        if (objectTag.number() != OBJECT_IDENTIFIER_TAG || !objectTag.isContextSpecific() || objectTag.length() < 0) {
            throw new BacnetParseException("Expected context tag 0 but got " + objectTag);
        }
        final ObjectIdentifier objectIdentifier =
                ObjectIdentifier.decode(DecodeBuffer.wrap(buffer.readBytes((int) objectTag.length())));

        final Tag openTag = buffer.readTag();
        if (openTag.number() != PROPERTY_VALUES_TAG || !openTag.opening()) {
            throw new BacnetParseException("Expected opening tag " + PROPERTY_VALUES_TAG + " but got " + openTag);
        }
        final List<PropertyValue> propertyValues = new ArrayList<>();
        // The list ends only at closing tag 1, which is consumed here. Any other tag, including a
        // closing tag with another number, is passed to PropertyValue.decode.
        while (true) {
            final Tag peek = buffer.peekTag();
            if (peek.number() == PROPERTY_VALUES_TAG && peek.closing()) {
                buffer.readTag();
                break;
            }
            propertyValues.add(PropertyValue.decode(buffer));
        }
        return new ConfigurationRecord(objectIdentifier, propertyValues);
    }
}
