/*
 * Encodes and decodes a lighting command: a mandatory operation under context tag 0 followed by up
 * to five optional fields under tags 1 to 5, three Real and two UnsignedInteger. Encoding writes
 * the present fields in tag order; decoding reads the operation, then loops over the following
 * context tags, filling whichever optional matches until it meets data that is not part of this
 * sequence. The tagged encode and decode wrap the same content in an opening and closing tag for
 * use as a field of another type.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * LightingCommand — defines a lighting operation.
 *
 * <pre>
 * LightingCommand ::= SEQUENCE {
 *     operation       [0] BACnetLightingOperation,
 *     target-level    [1] REAL OPTIONAL,
 *     ramp-rate       [2] REAL OPTIONAL,
 *     step-increment  [3] REAL OPTIONAL,
 *     fade-time       [4] Unsigned OPTIONAL,
 *     priority        [5] Unsigned OPTIONAL
 * }
 * </pre>
 */
public record LightingCommand(Enumerated operation, Optional<Real> targetLevel, Optional<Real> rampRate,
                              Optional<Real> stepIncrement, Optional<UnsignedInteger> fadeTime,
                              Optional<UnsignedInteger> priority) implements Encodable {

    private static final int OPERATION_TAG = 0;
    private static final int TARGET_LEVEL_TAG = 1;
    private static final int RAMP_RATE_TAG = 2;
    private static final int STEP_INCREMENT_TAG = 3;
    private static final int FADE_TIME_TAG = 4;
    private static final int PRIORITY_TAG = 5;

    /**
     * Every optional must be Optional.empty() rather than null, since encode calls ifPresent on
     * each of them.
     */
    public LightingCommand {
        if (operation == null || targetLevel == null || rampRate == null || stepIncrement == null ||
                fadeTime == null || priority == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        operation.encode(buffer, OPERATION_TAG);
        targetLevel.ifPresent(v -> v.encode(buffer, TARGET_LEVEL_TAG));
        rampRate.ifPresent(v -> v.encode(buffer, RAMP_RATE_TAG));
        stepIncrement.ifPresent(v -> v.encode(buffer, STEP_INCREMENT_TAG));
        fadeTime.ifPresent(v -> v.encode(buffer, FADE_TIME_TAG));
        priority.ifPresent(v -> v.encode(buffer, PRIORITY_TAG));
    }

    public static LightingCommand decode(final DecodeBuffer buffer) {
        final Enumerated operation = Enumerated.decode(buffer, OPERATION_TAG);
        Optional<Real> targetLevel = Optional.empty();
        Optional<Real> rampRate = Optional.empty();
        Optional<Real> stepIncrement = Optional.empty();
        Optional<UnsignedInteger> fadeTime = Optional.empty();
        Optional<UnsignedInteger> priority = Optional.empty();

        // Unlike a fixed-order reader, the loop accepts the optional tags in any order, and a
        // repeated tag replaces the value read earlier.
        while (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            // Stops at the end of the data, at any application tag, or at a closing tag such as
            // the one the tagged decode then requires; those belong to the caller.
            if (!next.isContextSpecific() || next.closing()) {
                break;
            }
            switch (next.number()) {
                case TARGET_LEVEL_TAG -> targetLevel = Optional.of(Real.decode(buffer, TARGET_LEVEL_TAG));
                case RAMP_RATE_TAG -> rampRate = Optional.of(Real.decode(buffer, RAMP_RATE_TAG));
                case STEP_INCREMENT_TAG -> stepIncrement = Optional.of(Real.decode(buffer, STEP_INCREMENT_TAG));
                case FADE_TIME_TAG -> fadeTime = Optional.of(UnsignedInteger.decode(buffer, FADE_TIME_TAG));
                case PRIORITY_TAG -> priority = Optional.of(UnsignedInteger.decode(buffer, PRIORITY_TAG));
                // Any other context tag, including a second tag 0, throws: for example an
                // operation followed by tags 1 and 7 stores the target level and then fails on 7.
                default -> throw new BacnetParseException("Unexpected tag in LightingCommand: " + next);
            }
        }

        return new LightingCommand(operation, targetLevel, rampRate, stepIncrement, fadeTime, priority);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static LightingCommand decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final LightingCommand value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
