package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

import java.time.LocalTime;

/**
 * A BACnet Time. Encoded as a fixed {@value ENCODED_LENGTH}-octet value: hours, minutes, seconds
 * and hundredths of a second. Each field may be the "unspecified" wildcard {@code 255}.
 *
 * <p>Fields are stored as raw octet values so wildcards and special values are preserved. For a
 * fully specified BACnet time, {@link #toLocalTime()} and {@link #of(LocalTime)} convert to and
 * from java.time.
 *
 * <p>This type captures the <em>value</em> of a BACnet Time, not a point in time in the
 * temporal-data-type sense.
 */
public record BacnetTime(int hour, int minute, int second, int hundredths) implements Encodable {

    /** Application tag number of the Time data type. */
    public static final int APPLICATION_TAG_NUMBER = 11;

    /** Wildcard octet value meaning "unspecified" for any time component. */
    public static final int ANY = 255;

    /** The number of content octets in a Time value. */
    private static final int ENCODED_LENGTH = 4;

    /** Nanoseconds per hundredth of a second, for converting java.time nanos. */
    private static final int NANOS_PER_HUNDREDTH = 1_000_000 * 10;

    /**
     * Builds a fully specified BACnet Time from a java.time {@link LocalTime}.
     *
     * @param localTime the time to convert
     * @return the equivalent BACnet Time with no wildcard components
     */
    public static BacnetTime of(LocalTime localTime) {
        // Nanoseconds are truncated to hundredths, so 123_456_789 ns becomes 12. The sub-hundredth
        // part is lost, and of followed by toLocalTime can differ from the input.
        return new BacnetTime(
                localTime.getHour(),
                localTime.getMinute(),
                localTime.getSecond(),
                localTime.getNano() / NANOS_PER_HUNDREDTH);
    }

    /**
     * Returns {@code true} if no component is the {@link #ANY} wildcard, so the time can be
     * converted with {@link #toLocalTime}.
     *
     * @return whether this time is fully specified
     */
    public boolean isFullySpecified() {
        return hour != ANY && minute != ANY && second != ANY && hundredths != ANY;
    }

    /**
     * Converts this time to a java.time {@link LocalTime}.
     *
     * @return the equivalent java.time time
     * @throws IllegalStateException if any component is a wildcard
     */
    public LocalTime toLocalTime() {
        if (!isFullySpecified()) {
            throw new IllegalStateException("Cannot convert a wildcard BacnetTime to LocalTime: " + this);
        }
        // Hundredths scale back by 10,000,000, so 12 becomes 120_000_000 ns.
        return LocalTime.of(hour, minute, second, hundredths * NANOS_PER_HUNDREDTH);
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        buffer.writeTag(APPLICATION_TAG_NUMBER, TagClass.APPLICATION, ENCODED_LENGTH);
        writeFields(buffer);
    }

    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeTag(contextTagNumber, TagClass.CONTEXT_SPECIFIC, ENCODED_LENGTH);
        writeFields(buffer);
    }

    /**
     * Wire order is hour, minute, second, hundredths, and readFields reads them in the same order.
     */
    private void writeFields(EncodeBuffer buffer) {
        buffer.writeByte(hour);
        buffer.writeByte(minute);
        buffer.writeByte(second);
        buffer.writeByte(hundredths);
    }

    /** Decodes an application-tagged BACnet Time. */
    public static BacnetTime decode(DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        // Tag class, number and the exact length of 4 are checked before any field octet is read.
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readFields(buffer);
    }

    /** Decodes a context-tagged BACnet Time. */
    public static BacnetTime decode(DecodeBuffer buffer, int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readFields(buffer);
    }

    /**
     * Each octet is taken as-is in 0-255, so wildcards and values outside clock ranges survive
     * decoding unchanged.
     */
    private static BacnetTime readFields(DecodeBuffer buffer) {
        int hour = buffer.readUnsignedByte();
        int minute = buffer.readUnsignedByte();
        int second = buffer.readUnsignedByte();
        int hundredths = buffer.readUnsignedByte();
        return new BacnetTime(hour, minute, second, hundredths);
    }

    private static void requireValidTag(Tag tag, TagClass expectedClass, int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Time tag (class=" + expectedClass + ", number=" + expectedNumber + ") but got " + tag);
        }
        // readFields always consumes four octets, so any other declared length would misalign what
        // follows.
        if (tag.length() != ENCODED_LENGTH) {
            throw new BacnetParseException("Time value must have length " + ENCODED_LENGTH + ", got " + tag.length());
        }
    }

    @Override
    public String toString() {
        // Fully specified times print as hours:minutes:seconds.hundredths, such as 13:05:09.07. If
        // any field is a wildcard, the output falls back to the raw field listing.
        if (isFullySpecified()) {
            return String.format("%02d:%02d:%02d.%02d", hour, minute, second, hundredths);
        }
        return String.format("BacnetTime[hour=%d, minute=%d, second=%d, hundredths=%d]",
                hour, minute, second, hundredths);
    }
}
