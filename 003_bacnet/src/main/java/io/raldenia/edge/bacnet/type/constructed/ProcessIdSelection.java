package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * Selects either one process identifier or all processes. Both forms are application-tagged, not
 * context-tagged.
 */
public sealed interface ProcessIdSelection extends Encodable permits
    ProcessIdSelection.ProcessId,
    ProcessIdSelection.All {

    record ProcessId(UnsignedInteger processIdentifier) implements ProcessIdSelection {

        @Override
        public void encode(final EncodeBuffer buffer) {
            processIdentifier.encode(buffer);
        }
    }

    record All() implements ProcessIdSelection {

        @Override
        public void encode(final EncodeBuffer buffer) {
            // The single byte 0x00 is an application NULL tag with zero length, and decode maps it
            // back to All.
            buffer.writeByte(0x00);
        }
    }

    /**
     * Decode a {@link ProcessIdSelection} from an application tag.
     *
     * <p>An application NULL tag yields {@link All}; an application
     * unsigned tag yields {@link ProcessId}.
     *
     * @param buffer decode buffer starting at the application tag
     * @return decoded process ID selection
     * @throws BacnetParseException if the buffer is empty, the tag is not an
     *                              application tag, or its number is neither
     *                              NULL nor unsigned
     */
    static ProcessIdSelection decode(final DecodeBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("ProcessIdSelection requires a tag");
        }
        var tag = buffer.peekTag();
        // Opening and closing tags are rejected along with context tags, so only a plain
        // application tag reaches the number checks.
        if (tag.isContextSpecific() || tag.opening() || tag.closing()) {
            throw new BacnetParseException(
                "Expected application tag for ProcessIdSelection but got " + tag);
        }
        // Tag 0 is application NULL. The tag header is the whole value, so reading the tag
        // consumes it completely.
        if (tag.number() == 0) {
            buffer.readTag();
            return new All();
        }
        if (tag.number() == 2) {
            // Tag 2 is application Unsigned. The tag is left in place for UnsignedInteger.decode
            // to read together with the value.
            return new ProcessId(UnsignedInteger.decode(buffer));
        }
        throw new BacnetParseException(
            "Unknown ProcessIdSelection application tag " + tag.number());
    }
}
