/*
 * Holds an error as an error class and error code pair and writes them back to back, either bare
 * or between an opening and closing tag of a caller-chosen number. Decoding reads the two values
 * in the same order.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;

/**
 * {@code BACnetError}: an error class and error code pair.
 */
public record BacnetError(
        ErrorClass errorClass,
        ErrorCode errorCode
) implements Encodable {


    /**
     * Both parts are required, so a null fails at construction rather than later at encode time.
     */
    public BacnetError {
        if (errorClass == null || errorCode == null) {
            throw new IllegalArgumentException("errorClass and errorCode cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Class comes before code because both decode overloads read in this order; swapping them
        // here would break round trips.
        errorClass.encode(buffer);
        errorCode.encode(buffer);
    }

    /**
     * Decode the error class followed by the error code.
     */
    public static BacnetError decode(final DecodeBuffer buffer) {
        var errorClass = ErrorClass.decode(buffer);
        var errorCode = ErrorCode.decode(buffer);
        return new BacnetError(errorClass, errorCode);
    }

    /**
     * Writes the same two values as encode(buffer), enclosed in opening and closing tag N with no
     * context tags of their own inside.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        errorClass.encode(buffer);
        errorCode.encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Checks opening tag N, reads class and code, then expects closing tag N immediately after the
     * code.
     */
    public static BacnetError decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var errorClass = ErrorClass.decode(buffer);
        var errorCode = ErrorCode.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return new BacnetError(errorClass, errorCode);
    }
}
