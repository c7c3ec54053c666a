/*
 * Holds one value of a CHOICE whose inner type follows from its context tag number: tag 0 carries
 * a boolean, 11 an unsigned integer, 41 a signed integer, 63 an Unsigned32, and any other tag an
 * enumerated value. decode peeks the tag, picks the matching primitive decoder, and keeps the tag
 * number next to the decoded value. encode works the other way, checking the stored value's type
 * against the stored tag. Keep the tag-to-type table the same in both methods, or a decoded value
 * may fail to re-encode.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnetPropertyStates — a context-tagged CHOICE whose inner type is
 * selected by the context tag.
 *
 * <pre>
 *   [0]    BOOLEAN
 *   [11]   Unsigned
 *   [41]   INTEGER
 *   [63]   Unsigned32
 *   other  ENUMERATED
 * </pre>
 */
public record PropertyStates(int contextTag, Encodable state) implements Encodable {

    public PropertyStates {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        // Tag numbers 0 to 254 are accepted; for example, -1 or 255 throws before the record
        // exists.
        if (contextTag < 0 || contextTag > 254) {
            throw new IllegalArgumentException("contextTag out of BACnet tag range: " + contextTag);
        }
    }

    /**
     * Branch order matters. A BacnetBoolean or an Enumerated is written under any stored tag, but
     * the three integer types are written by their branches only when paired with their own tag
     * (11, 41 or 63).
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // PropertyStates is a CHOICE — each branch has a context tag.
        // The inner type's encode(buffer, contextTag) wraps it.
        if (state instanceof BacnetBoolean b) {
            b.encode(buffer, contextTag);
        } else if (state instanceof UnsignedInteger u && contextTag == 11) {
            u.encode(buffer, contextTag);
        } else if (state instanceof SignedInteger s && contextTag == 41) {
            s.encode(buffer, contextTag);
        } else if (state instanceof Unsigned32 u && contextTag == 63) {
            u.encode(buffer, contextTag);
        } else if (state instanceof Enumerated e) {
            e.encode(buffer, contextTag);
        } else {
            throw new IllegalArgumentException(
                "Unsupported state type " + state.getClass() + " for tag " + contextTag);
        }
    }

    /**
     * Context-aware decode — peeks the tag to determine the inner type.
     */
    public static PropertyStates decode(final DecodeBuffer buffer) {
        // peekTag leaves the cursor on the tag, so the chosen decoder reads the tag itself and
        // checks its number again.
        Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException("Expected context-tagged property state but got " + tag);
        }
        int contextTag = tag.number();
        Encodable state = switch (contextTag) {
            case 0 -> BacnetBoolean.decode(buffer, contextTag);
            case 11 -> UnsignedInteger.decode(buffer, contextTag);
            case 41 -> SignedInteger.decode(buffer, contextTag);
            case 63 -> Unsigned32.decode(buffer, contextTag);
            // Every tag not listed decodes as ENUMERATED. For example, tag 1 yields an Enumerated
            // stored with contextTag 1.
            default -> Enumerated.decode(buffer, contextTag);
        };
        return new PropertyStates(contextTag, state);
    }
}
