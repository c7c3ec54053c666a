package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;

/**
 * Helpers for the opening/closing tag boundaries that delimit BACnet constructed values.
 */
public final class ConstructedTags {

    /**
     * This class holds static helpers only and is never instantiated.
     */
    private ConstructedTags() {
    }

    /**
     * Reads a tag from the buffer and verifies it is the expected opening tag.
     *
     * @param buffer the buffer
     * @param contextTagNumber the expected opening tag number
     * @throws BacnetParseException if the next tag is not that opening tag
     */
    public static void requireOpeningTag(final DecodeBuffer buffer, final int contextTagNumber) {
        // readTag consumes the tag even when the check fails, so after an exception the buffer is
        // already past the offending tag.
        final Tag tag = buffer.readTag();
        // Both conditions apply: an opening tag with another number, or a tag with the right
        // number that is not an opening tag, is rejected.
        if (!tag.opening() || tag.number() != contextTagNumber) {
            throw new BacnetParseException("Expected opening tag " + contextTagNumber + " but got " + tag);
        }
    }

    /**
     * Reads a tag from the buffer and verifies it is the expected closing tag.
     *
     * @param buffer the buffer
     * @param contextTagNumber the expected closing tag number
     * @throws BacnetParseException if the next tag is not that closing tag
     */
    public static void requireClosingTag(final DecodeBuffer buffer, final int contextTagNumber) {
        final Tag tag = buffer.readTag();
        // As with the opening check, the tag has already been consumed when this throws.
        if (!tag.closing() || tag.number() != contextTagNumber) {
            throw new BacnetParseException("Expected closing tag " + contextTagNumber + " but got " + tag);
        }
    }
}
