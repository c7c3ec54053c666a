/*
 * Carries an optional object property reference that is written under context tag 0 or not written
 * at all. decode treats a missing tag 0 as absence, so an empty instance encodes to no bytes and
 * reads back as empty.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;

import java.util.Optional;

/**
 * Constructed Data: SetpointReference -- wraps an optional context-tag-0
 * ObjectPropertyReference naming the object property that provides the
 * setpoint value.
 */
public record SetpointReference(
        Optional<ObjectPropertyReference> setpointReference
) implements Encodable {

    private static final int SETPOINT_REFERENCE_TAG = 0;

    public SetpointReference {
        if (setpointReference == null) {
            throw new IllegalArgumentException("setpointReference cannot be null");
        }
    }

    /**
     * Optional.of throws NullPointerException for a null reference; use the no-argument
     * constructor to express absence.
     */
    public SetpointReference(final ObjectPropertyReference setpointReference) {
        this(Optional.of(setpointReference));
    }

    public SetpointReference() {
        this(Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        setpointReference.ifPresent(ref -> ref.encode(buffer, SETPOINT_REFERENCE_TAG));
    }

    public static SetpointReference decode(final DecodeBuffer buffer) {
        if (!buffer.hasRemaining()) {
            return new SetpointReference();
        }
        // The tag is peeked, not consumed, so when it belongs to some other field it stays in the
        // buffer for the caller.
        Tag tag = buffer.peekTag();
        if (tag.isContextSpecific() && tag.number() == SETPOINT_REFERENCE_TAG) {
            return new SetpointReference(ObjectPropertyReference.decode(buffer, SETPOINT_REFERENCE_TAG));
        }
        return new SetpointReference();
    }
}
