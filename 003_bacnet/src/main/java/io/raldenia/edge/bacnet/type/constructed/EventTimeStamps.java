package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * {@code BACnetEventTimeStamps} — the three timestamps of the most recent state
 * transitions: {@code toOffNormal}, {@code toFault}, {@code toNormal}, each a
 * {@link TimeStamp}.
 *
 * <p>Wire contract: [0]/[1]/[2] TimeStamp. The plain encode/decode handle the bare
 * fields; the overloads taking a context tag additionally wrap them in an
 * opening/closing tag pair with that number.</p>
 */
public record EventTimeStamps(
    TimeStamp toOffNormal,
    TimeStamp toFault,
    TimeStamp toNormal
) implements Encodable {

    /**
     * Each timestamp occupies its own context tag, and all three are required.
     */
    private static final int TO_OFF_NORMAL_TAG = 0;
    private static final int TO_FAULT_TAG = 1;
    private static final int TO_NORMAL_TAG = 2;

    public EventTimeStamps {
        if (toOffNormal == null || toFault == null || toNormal == null) {
            throw new IllegalArgumentException("EventTimeStamps fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        toOffNormal.encode(buffer, TO_OFF_NORMAL_TAG);
        toFault.encode(buffer, TO_FAULT_TAG);
        toNormal.encode(buffer, TO_NORMAL_TAG);
    }

    /**
     * This repeats the field writes of encode(buffer) instead of calling it. Any change to field
     * order or tags has to be made in both places.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        toOffNormal.encode(buffer, TO_OFF_NORMAL_TAG);
        toFault.encode(buffer, TO_FAULT_TAG);
        toNormal.encode(buffer, TO_NORMAL_TAG);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * This is the bare form with no outer pair. It is used when the caller has already consumed
     * the wrapper or none exists.
     */
    public static EventTimeStamps decode(final DecodeBuffer buffer) {
        return readFields(buffer);
    }

    public static EventTimeStamps decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final EventTimeStamps value = readFields(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    /**
     * Both decode overloads go through here, so the read order 0, 1, 2 is defined once on the
     * decode side.
     */
    private static EventTimeStamps readFields(final DecodeBuffer buffer) {
        final TimeStamp toOffNormal = TimeStamp.decode(buffer, TO_OFF_NORMAL_TAG);
        final TimeStamp toFault = TimeStamp.decode(buffer, TO_FAULT_TAG);
        final TimeStamp toNormal = TimeStamp.decode(buffer, TO_NORMAL_TAG);
        return new EventTimeStamps(toOffNormal, toFault, toNormal);
    }
}
