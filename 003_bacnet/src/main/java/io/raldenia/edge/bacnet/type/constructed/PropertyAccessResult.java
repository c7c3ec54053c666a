/*
 * Carries the outcome of accessing one property of one object: the object and property
 * identifiers, an optional array index, an optional device identifier, and either an error or a
 * value. Fields are encoded under context tags 0 through 5 in that order, and absent optionals are
 * simply omitted. The result is written under tag 4 for an error or tag 5 for a value. Decoding
 * walks the same sequence, peeking ahead to detect each optional field before reading it, and ends
 * with the mandatory result.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

public record PropertyAccessResult(
    ObjectIdentifier objectIdentifier,
    PropertyIdentifier propertyIdentifier,
    Optional<UnsignedInteger> propertyArrayIndex,
    Optional<ObjectIdentifier> deviceIdentifier,
    Encodable result
) implements Encodable {

    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_IDENTIFIER_TAG = 1;
    private static final int PROPERTY_ARRAY_INDEX_TAG = 2;
    private static final int DEVICE_IDENTIFIER_TAG = 3;
    private static final int ERROR_TAG = 4;
    private static final int VALUE_TAG = 5;

    public PropertyAccessResult {
        if (objectIdentifier == null || propertyIdentifier == null
            || propertyArrayIndex == null || deviceIdentifier == null || result == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // result is typed as Encodable, so this check narrows it to the two kinds encode handles.
        // Any other implementation would write nothing in encode's if/else chain.
        if (!(result instanceof BacnetError) && !(result instanceof ApplicationValue)) {
            throw new IllegalArgumentException("result must be BacnetError or ApplicationValue");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        objectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
        propertyIdentifier.encode(buffer, PROPERTY_IDENTIFIER_TAG);
        // Absent optionals write nothing, so the decoder must peek at tag numbers to tell which
        // fields follow.
        propertyArrayIndex.ifPresent(i -> i.encode(buffer, PROPERTY_ARRAY_INDEX_TAG));
        deviceIdentifier.ifPresent(d -> d.encode(buffer, DEVICE_IDENTIFIER_TAG));
        if (result instanceof BacnetError error) {
            error.encode(buffer, ERROR_TAG);
        } else if (result instanceof ApplicationValue value) {
            value.encode(buffer, VALUE_TAG);
        }
    }

    /**
     * Fields are read in tag order. The optional tags 2 and 3 are recognised only in that order.
     * If a device identifier comes before an array index, the device identifier is read, tag 2 is
     * left unread, and the result check then fails on it.
     */
    public static PropertyAccessResult decode(final DecodeBuffer buffer) {
        var objectIdentifier = ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
        var propertyIdentifier = PropertyIdentifier.decode(buffer, PROPERTY_IDENTIFIER_TAG);
        Optional<UnsignedInteger> propertyArrayIndex = Optional.empty();
        Optional<ObjectIdentifier> deviceIdentifier = Optional.empty();
        // Data may end right after the property identifier; that case is then reported by the
        // result check below.
        if (buffer.hasRemaining()) {
            var next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == PROPERTY_ARRAY_INDEX_TAG) {
                propertyArrayIndex = Optional.of(
                    UnsignedInteger.decode(buffer, PROPERTY_ARRAY_INDEX_TAG));
            }
            // This is checked again because reading the array index may have consumed the last
            // bytes.
            if (buffer.hasRemaining()) {
                next = buffer.peekTag();
                if (next.isContextSpecific() && next.number() == DEVICE_IDENTIFIER_TAG) {
                    deviceIdentifier = Optional.of(
                        ObjectIdentifier.decode(buffer, DEVICE_IDENTIFIER_TAG));
                }
            }
        }
        // The result is mandatory, so a buffer that ends after the optional fields is a parse
        // error.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException(
                "Expected result tag " + ERROR_TAG + " or " + VALUE_TAG + " but reached end of buffer");
        }
        var resultTag = buffer.peekTag();
        Encodable result;
        // Both branches require a context tag, so an application tag numbered 4 or 5 falls through
        // to the exception.
        if (resultTag.isContextSpecific() && resultTag.number() == ERROR_TAG) {
            result = BacnetError.decode(buffer, ERROR_TAG);
        } else if (resultTag.isContextSpecific() && resultTag.number() == VALUE_TAG) {
            result = ApplicationValue.decode(buffer, VALUE_TAG);
        } else {
            throw new BacnetParseException(
                "Expected result tag " + ERROR_TAG + " or " + VALUE_TAG + " but got " + resultTag);
        }
        // Going through the canonical constructor reapplies the null and result-type checks to the
        // decoded fields.
        return new PropertyAccessResult(
            objectIdentifier, propertyIdentifier, propertyArrayIndex, deviceIdentifier, result);
    }
}
