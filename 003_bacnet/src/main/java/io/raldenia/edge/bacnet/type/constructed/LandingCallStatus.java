/*
 * Encodes and decodes a landing call: a floor number under tag 0, then a command that is one of
 * two alternatives, then optional floor text under tag 3. The command is held as a plain Encodable
 * whose runtime type selects the alternative: an Enumerated goes under tag 1 and an Unsigned8
 * under tag 2. Decoding reverses this by peeking at the tag after the floor number, so the stored
 * runtime type and the written tag agree.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.Unsigned8;

import java.util.Optional;

/**
 * LandingCallStatus — call to/from a landing.
 *
 * <pre>
 * LandingCallStatus ::= SEQUENCE {
 *     floor-number [0] Unsigned8,
 *     command CHOICE {
 *         direction    [1] BACnetLiftCarDirection,
 *         destination  [2] Unsigned8
 *     },
 *     floor-text   [3] CharacterString OPTIONAL
 * }
 * </pre>
 *
 * <p>Exactly one of {@code direction} and {@code destination} is present, so a single
 * {@code Encodable} {@code command} slot is used: either an {@link Enumerated} (direction) or an
 * {@link Unsigned8} (destination).
 */
public record LandingCallStatus(Unsigned8 floorNumber, Encodable command,
                                Optional<CharacterString> floorText) implements Encodable {

    private static final int FLOOR_NUMBER_TAG = 0;
    private static final int DIRECTION_TAG = 1;
    private static final int DESTINATION_TAG = 2;
    private static final int FLOOR_TEXT_TAG = 3;

    public LandingCallStatus {
        if (floorNumber == null || command == null || floorText == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // Limits command to the two types that encode() can tag; any other Encodable would pass
        // through encode() with no command written at all.
        if (!(command instanceof Enumerated) && !(command instanceof Unsigned8)) {
            throw new IllegalArgumentException("command must be a direction Enumerated or destination Unsigned8");
        }
    }

    public LandingCallStatus(final Unsigned8 floorNumber, final Encodable command) {
        this(floorNumber, command, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        floorNumber.encode(buffer, FLOOR_NUMBER_TAG);
        if (command instanceof Enumerated direction) {
            direction.encode(buffer, DIRECTION_TAG);
        } else if (command instanceof Unsigned8 destination) {
            destination.encode(buffer, DESTINATION_TAG);
        }
        floorText.ifPresent(t -> t.encode(buffer, FLOOR_TEXT_TAG));
    }

    public static LandingCallStatus decode(final DecodeBuffer buffer) {
        final Unsigned8 floorNumber = Unsigned8.decode(buffer, FLOOR_NUMBER_TAG);

        // Peeks without consuming so the matching decoder can read the tag itself; for example a
        // context tag 2 yields an Unsigned8 destination, while an application tag or context tag 3
        // throws here because the command is mandatory.
        final Tag tag = buffer.peekTag();
        final Encodable command;
        if (tag.isContextSpecific() && tag.number() == DIRECTION_TAG) {
            command = Enumerated.decode(buffer, DIRECTION_TAG);
        } else if (tag.isContextSpecific() && tag.number() == DESTINATION_TAG) {
            command = Unsigned8.decode(buffer, DESTINATION_TAG);
        } else {
            throw new BacnetParseException("Expected context tag " + DIRECTION_TAG + " or " + DESTINATION_TAG +
                    " but got " + tag);
        }

        Optional<CharacterString> floorText = Optional.empty();
        // Floor text is the trailing optional field, so it is read only if data remains and the
        // next tag is context tag 3; otherwise it stays empty and the tag is left for the caller.
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == FLOOR_TEXT_TAG) {
                floorText = Optional.of(CharacterString.decode(buffer, FLOOR_TEXT_TAG));
            }
        }

        return new LandingCallStatus(floorNumber, command, floorText);
    }
}
