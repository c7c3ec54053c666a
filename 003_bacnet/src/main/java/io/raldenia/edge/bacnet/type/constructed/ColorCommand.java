/*
 * Models a color command as a record. Its one-argument encode writes the operation under context
 * tag 0, then each present optional field under its own context tag in ascending order. Its
 * one-argument decode reads the operation, then loops over context-specific tags until the body
 * ends. The two-argument encode and decode wrap that body in opening and closing tags with a
 * number chosen by the caller. ChannelValue uses this wrapped form with tag 2.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * {@code Color-Command} — a command to reproduce a specific color, optionally with a
 * transition.
 * <p>
 * Fields: {@code operation} (an ENUMERATED), then any context fields present in tag order:
 * {@code target-color} (an {@link XyColor}), {@code target-color-temperature},
 * {@code fade-time}, {@code ramp-rate}, and {@code step-increment} (each an
 * {@link UnsignedInteger}).
 */
public record ColorCommand(
        Enumerated operation,
        Optional<XyColor> targetColor,
        Optional<UnsignedInteger> targetColorTemperature,
        Optional<UnsignedInteger> fadeTime,
        Optional<UnsignedInteger> rampRate,
        Optional<UnsignedInteger> stepIncrement) implements Encodable {

    /**
     * Encode and decode both use these numbers, so changing one changes the wire format in both
     * directions.
     */
    private static final int OPERATION_TAG = 0;
    private static final int TARGET_COLOR_TAG = 1;
    private static final int TARGET_COLOR_TEMPERATURE_TAG = 2;
    private static final int FADE_TIME_TAG = 3;
    private static final int RAMP_RATE_TAG = 4;
    private static final int STEP_INCREMENT_TAG = 5;

    /** Canonical constructor; all fields must be non-null. */
    public ColorCommand {
        // An absent field must be passed as Optional.empty(); null is rejected here with
        // IllegalArgumentException.
        if (operation == null || targetColor == null || targetColorTemperature == null || fadeTime == null
                || rampRate == null || stepIncrement == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The operation is always written, and written first, because decode reads it before
        // looking for any optional field.
        operation.encode(buffer, OPERATION_TAG);
        // Absent fields write nothing at all, so an empty Optional leaves no trace in the output.
        targetColor.ifPresent(value -> value.encode(buffer, TARGET_COLOR_TAG));
        targetColorTemperature.ifPresent(value -> value.encode(buffer, TARGET_COLOR_TEMPERATURE_TAG));
        fadeTime.ifPresent(value -> value.encode(buffer, FADE_TIME_TAG));
        rampRate.ifPresent(value -> value.encode(buffer, RAMP_RATE_TAG));
        stepIncrement.ifPresent(value -> value.encode(buffer, STEP_INCREMENT_TAG));
    }

    /** Decodes a {@code Color-Command} from an already-positioned buffer. */
    public static ColorCommand decode(final DecodeBuffer buffer) {
        // The operation is read unconditionally as context tag 0; only the fields after it are
        // optional.
        final Enumerated operation = Enumerated.decode(buffer, OPERATION_TAG);
        Optional<XyColor> targetColor = Optional.empty();
        Optional<UnsignedInteger> targetColorTemperature = Optional.empty();
        Optional<UnsignedInteger> fadeTime = Optional.empty();
        Optional<UnsignedInteger> rampRate = Optional.empty();
        Optional<UnsignedInteger> stepIncrement = Optional.empty();
        // The loop stops at the end of the buffer, at an application tag, or at a closing tag. The
        // closing tag belongs to the enclosing wrapper and is left for requireClosingTag. Fields
        // are accepted in any order, and a repeated tag replaces the value read earlier.
        while (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (!next.isContextSpecific() || next.closing()) {
                break;
            }
            switch (next.number()) {
                case TARGET_COLOR_TAG -> targetColor = Optional.of(XyColor.decode(buffer, TARGET_COLOR_TAG));
                case TARGET_COLOR_TEMPERATURE_TAG ->
                        targetColorTemperature = Optional.of(UnsignedInteger.decode(buffer, TARGET_COLOR_TEMPERATURE_TAG));
                case FADE_TIME_TAG -> fadeTime = Optional.of(UnsignedInteger.decode(buffer, FADE_TIME_TAG));
                case RAMP_RATE_TAG -> rampRate = Optional.of(UnsignedInteger.decode(buffer, RAMP_RATE_TAG));
                case STEP_INCREMENT_TAG -> stepIncrement = Optional.of(UnsignedInteger.decode(buffer, STEP_INCREMENT_TAG));
                // Any other context tag number fails here, including a second operation tag 0.
                default -> throw new BacnetParseException("Unexpected tag in ColorCommand: " + next);
            }
        }
        return new ColorCommand(operation, targetColor, targetColorTemperature, fadeTime, rampRate, stepIncrement);
    }

    /** Encodes this command wrapped in opening/closing tags with the given context tag number. */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // The same number must be passed to the wrapped decode, which checks both the opening and
        // the closing tag against it.
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /** Decodes a {@code Color-Command} wrapped in opening/closing tags with the given number. */
    public static ColorCommand decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // The closing check only succeeds if the unwrapped decode stopped exactly at this
        // wrapper's closing tag.
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final ColorCommand value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
