/*
 * Encodes and decodes a health record as a timestamp under context tag 0, then a bracketed result
 * at context tag 1 holding an error class and code. Optional property and details fields follow at
 * context tags 2 and 3. Decode reads the fixed parts strictly in order and takes each optional
 * field only if the next tag is context-specific with the expected number.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;

import java.util.Optional;

public record Health(
        DateTime timestamp,
        ErrorClass errorClass,
        ErrorCode errorCode,
        Optional<PropertyIdentifier> property,
        Optional<CharacterString> details) implements Encodable {

    private static final int TIMESTAMP_TAG = 0;
    private static final int RESULT_TAG = 1;
    /**
     * These numbers repeat 0 and 1 because they are scoped inside the RESULT_TAG bracket, where
     * they cannot clash with the timestamp and result tags outside it.
     */
    private static final int ERROR_CLASS_TAG = 0;
    private static final int ERROR_CODE_TAG = 1;
    private static final int PROPERTY_TAG = 2;
    private static final int DETAILS_TAG = 3;

    public Health {
        if (timestamp == null || errorClass == null || errorCode == null
                || property == null || details == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        timestamp.encode(buffer, TIMESTAMP_TAG);
        buffer.writeOpeningTag(RESULT_TAG);
        errorClass.encode(buffer, ERROR_CLASS_TAG);
        errorCode.encode(buffer, ERROR_CODE_TAG);
        buffer.writeClosingTag(RESULT_TAG);
        // Absent optionals write nothing, so their order matters: property must come before
        // details because decode checks for tag 2 first.
        property.ifPresent(p -> p.encode(buffer, PROPERTY_TAG));
        details.ifPresent(d -> d.encode(buffer, DETAILS_TAG));
    }

    public static Health decode(DecodeBuffer buffer) {
        DateTime timestamp = DateTime.decode(buffer, TIMESTAMP_TAG);
        ConstructedTags.requireOpeningTag(buffer, RESULT_TAG);
        ErrorClass errorClass = ErrorClass.decode(buffer, ERROR_CLASS_TAG);
        ErrorCode errorCode = ErrorCode.decode(buffer, ERROR_CODE_TAG);
        ConstructedTags.requireClosingTag(buffer, RESULT_TAG);

        Optional<PropertyIdentifier> property = Optional.empty();
        Optional<CharacterString> details = Optional.empty();

        if (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == PROPERTY_TAG) {
                property = Optional.of(PropertyIdentifier.decode(buffer, PROPERTY_TAG));
            }
            // This second check runs whether or not a property was found, so input with details
            // but no property decodes with property empty; the repeated hasRemaining guard covers
            // input that ended right after the property.
            if (buffer.hasRemaining()) {
                next = buffer.peekTag();
                if (next.isContextSpecific() && next.number() == DETAILS_TAG) {
                    details = Optional.of(CharacterString.decode(buffer, DETAILS_TAG));
                }
            }
        }
        return new Health(timestamp, errorClass, errorCode, property, details);
    }
}
