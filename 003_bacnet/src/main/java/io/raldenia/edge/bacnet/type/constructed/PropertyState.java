package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.enumerated.AccessEvent;
import io.raldenia.edge.bacnet.type.enumerated.AccessZoneOccupancyState;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EventType;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyMode;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyState;
import io.raldenia.edge.bacnet.type.enumerated.Polarity;
import io.raldenia.edge.bacnet.type.enumerated.ProgramError;
import io.raldenia.edge.bacnet.type.enumerated.ProgramRequest;
import io.raldenia.edge.bacnet.type.enumerated.ProgramState;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

/**
 * BACnetPropertyState — a single-element CHOICE. The context tag determines
 * which inner type is carried.
 *
 * <pre>
 *   [0]  BOOLEAN
 *   [1]  BACnetBinaryPV
 *   [2]  BACnetEventType
 *   [3]  BACnetPolarity
 *   [4]  BACnetProgramRequest
 *   [5]  BACnetProgramState
 *   [6]  BACnetProgramError
 *   [8]  BACnetReliability
 *   [9]  BACnetLifeSafetyMode
 *   [10] BACnetLifeSafetyState
 *   [11] BACnetAccessEvent
 *   [12] BACnetAccessZoneOccupancyState
 * </pre>
 *
 * <p>This sealed interface supports the enumerated cases above and an Unknown
 * fallback for any other tag.
 */
public sealed interface PropertyState extends Encodable {

    // BACnetPropertyState CHOICE tag numbers
    int BOOLEAN_VALUE_TAG = 0;
    int BINARY_VALUE_TAG = 1;
    int EVENT_TYPE_TAG = 2;
    int POLARITY_TAG = 3;
    int PROGRAM_CHANGE_TAG = 4;
    int PROGRAM_STATE_TAG = 5;
    int PROGRAM_ERROR_TAG = 6;
    /**
     * There is no constant for 7, so a tag-7 state falls through to Unknown when decoded.
     */
    int RELIABILITY_TAG = 8;
    int LIFE_SAFETY_MODE_TAG = 9;
    int LIFE_SAFETY_STATE_TAG = 10;
    int ACCESS_EVENT_TAG = 11;
    int ACCESS_ZONE_OCCUPANCY_STATE_TAG = 12;

    /** BOOLEAN state [0]. */
    record BooleanState(BacnetBoolean value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // BooleanState delegates to BacnetBoolean's own context-tagged encoding rather than
            // going through Enumerated like the other variants.
            value.encode(buffer, BOOLEAN_VALUE_TAG);
        }
    }

    /** BACnetBinaryPV state [1]. */
    record BinaryPvState(BinaryPv value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            // Every enumerated variant writes the enum's number() as an Enumerated under its own
            // CHOICE tag, so the tag alone tells the decoder which enum to rebuild.
            new Enumerated(value.number()).encode(buffer, BINARY_VALUE_TAG);
        }
    }

    /** BACnetEventType state [2]. */
    record EventTypeState(EventType value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, EVENT_TYPE_TAG);
        }
    }

    /** BACnetPolarity state [3]. */
    record PolarityState(Polarity value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, POLARITY_TAG);
        }
    }

    /** BACnetProgramRequest state [4]. */
    record ProgramChangeState(ProgramRequest value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, PROGRAM_CHANGE_TAG);
        }
    }

    /** BACnetProgramState state [5]. */
    record ProgramStateState(ProgramState value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, PROGRAM_STATE_TAG);
        }
    }

    /** BACnetProgramError state [6]. */
    record ProgramErrorState(ProgramError value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, PROGRAM_ERROR_TAG);
        }
    }

    /** BACnetReliability state [8]. */
    record ReliabilityState(Reliability value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, RELIABILITY_TAG);
        }
    }

    /** BACnetLifeSafetyMode state [9]. */
    record LifeSafetyModeState(LifeSafetyMode value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, LIFE_SAFETY_MODE_TAG);
        }
    }

    /** BACnetLifeSafetyState state [10]. */
    record LifeSafetyStateState(LifeSafetyState value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, LIFE_SAFETY_STATE_TAG);
        }
    }

    /** BACnetAccessEvent state [11]. */
    record AccessEventState(AccessEvent value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, ACCESS_EVENT_TAG);
        }
    }

    /** BACnetAccessZoneOccupancyState state [12]. */
    record AccessZoneOccupancyStateState(AccessZoneOccupancyState value) implements PropertyState {
        @Override
        public void encode(final EncodeBuffer buffer) {
            new Enumerated(value.number()).encode(buffer, ACCESS_ZONE_OCCUPANCY_STATE_TAG);
        }
    }

    /**
     * Verbatim CHOICE payload for PropertyState tags not decoded by this implementation.
     *
     * <p>The payload is the inner-CHOICE content for the outer
     * {@code [tagNumber]} slot, stored verbatim. Two wire-shapes exist:
     * <ul>
     *   <li><b>Constructed</b> (outer tag was opening): wire is
     *       {@code tag(N, opening) | content | tag(N, closing)}</li>
     *   <li><b>Primitive</b> (outer tag was primitive): wire is
     *       {@code tag(N, primitive) | content}</li>
     * </ul>
     */
    record Unknown(int tagNumber, byte[] content, boolean constructed) implements PropertyState {

        /**
         * content is the only reference field checked for null; tagNumber and constructed are
         * primitives and are taken as given.
         */
        public Unknown {
            if (content == null) {
                throw new IllegalArgumentException("Unknown PropertyState content cannot be null");
            }
            // Copied on the way in so a caller changing its array afterwards cannot alter what
            // encode() writes.
            content = content.clone();
        }

        @Override
        public byte[] content() {
            // Returns a copy each call, so changes to the returned array never reach the stored
            // bytes.
            return content.clone();
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // Re-emits the same wire shape the value was captured from, so an unrecognised state
            // passes through decode and encode unchanged.
            if (constructed) {
                buffer.writeOpeningTag(tagNumber);
                buffer.writeBytes(content);
                buffer.writeClosingTag(tagNumber);
            } else {
                // The primitive tag's length field is taken from the stored byte count.
                buffer.writeTag(tagNumber, TagClass.CONTEXT_SPECIFIC, content.length);
                buffer.writeBytes(content);
            }
        }
    }

    /** Encode the value wrapping it in the context tag {@code contextTagNumber}. */
    default void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // The inner encoding goes to a scratch buffer first and is then written between the
        // opening and closing tags of the outer context tag.
        EncodeBuffer inner = new EncodeBuffer();
        this.encode(inner);
        buffer.writeOpeningTag(contextTagNumber);
        buffer.writeBytes(inner.toByteArray());
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Context-aware decoder: expects the BACnetPropertyState context tag
     * {@code contextTagNumber} at the cursor, strips it, then dispatches on
     * the inner CHOICE tag number.
     */
    static PropertyState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // The outer tag is consumed here, unlike the peek in the inner decoder.
        Tag outer = buffer.readTag();
        if (!outer.isContextSpecific() || outer.number() != contextTagNumber) {
            throw new BacnetParseException(
                "Expected PropertyState context tag " + contextTagNumber + " but got " + outer);
        }
        // A closing tag in this slot cannot start a value, so it is rejected before the opening
        // and primitive branches.
        if (outer.closing()) {
            throw new BacnetParseException("Unexpected closing tag while decoding PropertyState");
        }
        if (outer.opening()) {
            // Constructed inner CHOICE — the opening tag is already read, so the inner CHOICE tag
            // is dispatched like the primitive form, then the closing tag is expected.
            PropertyState value = decode(buffer);
            ConstructedTags.requireClosingTag(buffer, contextTagNumber);
            return value;
        }
        // Primitive inner — use the length directly
        byte[] content = buffer.readBytes((int) outer.length());
        // The inner decoder sees only these outer-length bytes, so it cannot read past the outer
        // tag's content.
        return decode(DecodeBuffer.wrap(content));
    }

    /** Non-context-aware decoder: expects the inner CHOICE tag at the cursor. */
    static PropertyState decode(final DecodeBuffer buffer) {
        // An empty buffer is rejected with a parse error before peekTag is reached.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("PropertyState requires a context tag");
        }
        // Peeked rather than read because each branch's decoder consumes the tag itself and checks
        // it against the expected number.
        Tag tag = buffer.peekTag();
        if (!tag.isContextSpecific()) {
            throw new BacnetParseException(
                "PropertyState must be context-tagged, got " + tag);
        }
        return switch (tag.number()) {
            case BOOLEAN_VALUE_TAG ->
                new BooleanState(BacnetBoolean.decode(buffer, BOOLEAN_VALUE_TAG));
            case BINARY_VALUE_TAG ->
                new BinaryPvState(BinaryPv.valueOf((int) Enumerated.decode(buffer, BINARY_VALUE_TAG).value()));
            case EVENT_TYPE_TAG ->
                new EventTypeState(EventType.valueOf((int) Enumerated.decode(buffer, EVENT_TYPE_TAG).value()));
            case POLARITY_TAG ->
                new PolarityState(Polarity.valueOf((int) Enumerated.decode(buffer, POLARITY_TAG).value()));
            case PROGRAM_CHANGE_TAG ->
                new ProgramChangeState(ProgramRequest.valueOf((int) Enumerated.decode(buffer, PROGRAM_CHANGE_TAG).value()));
            case PROGRAM_STATE_TAG ->
                new ProgramStateState(ProgramState.valueOf((int) Enumerated.decode(buffer, PROGRAM_STATE_TAG).value()));
            case PROGRAM_ERROR_TAG ->
                new ProgramErrorState(ProgramError.valueOf((int) Enumerated.decode(buffer, PROGRAM_ERROR_TAG).value()));
            case RELIABILITY_TAG ->
                new ReliabilityState(Reliability.valueOf((int) Enumerated.decode(buffer, RELIABILITY_TAG).value()));
            case LIFE_SAFETY_MODE_TAG ->
                new LifeSafetyModeState(LifeSafetyMode.valueOf((int) Enumerated.decode(buffer, LIFE_SAFETY_MODE_TAG).value()));
            case LIFE_SAFETY_STATE_TAG ->
                new LifeSafetyStateState(LifeSafetyState.valueOf((int) Enumerated.decode(buffer, LIFE_SAFETY_STATE_TAG).value()));
            case ACCESS_EVENT_TAG ->
                new AccessEventState(AccessEvent.valueOf((int) Enumerated.decode(buffer, ACCESS_EVENT_TAG).value()));
            case ACCESS_ZONE_OCCUPANCY_STATE_TAG ->
                new AccessZoneOccupancyStateState(AccessZoneOccupancyState.valueOf((int) Enumerated.decode(buffer, ACCESS_ZONE_OCCUPANCY_STATE_TAG).value()));
            // Any other tag number, including 7 and anything above 12, is captured verbatim rather
            // than rejected.
            default ->
                // Fallback for CHOICE tags not decoded above
                captureUnknown(buffer, tag.number());
        };
    }

    /**
     * Reads the tag that decode only peeked, then keeps the content without interpreting it.
     */
    private static PropertyState captureUnknown(final DecodeBuffer buffer, final int tagNumber) {
        Tag tag = buffer.readTag();
        // The opening-tag form keeps everything up to the matching closing tag for tagNumber.
        if (tag.opening()) {
            byte[] content = buffer.readRawBracketedContent(tagNumber);
            return new Unknown(tagNumber, content, true);
        }
        // Primitive inner — read length bytes verbatim
        byte[] content = buffer.readBytes((int) tag.length());
        return new Unknown(tagNumber, content, false);
    }
}
