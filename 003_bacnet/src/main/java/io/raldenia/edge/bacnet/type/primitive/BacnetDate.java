package io.raldenia.edge.bacnet.type.primitive;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;

import java.time.LocalDate;

/**
 * A BACnet Date. Encoded as a fixed {@value ENCODED_LENGTH}-octet value: year-since-1900, month,
 * day-of-month and day-of-week, each optionally the "unspecified" wildcard {@code 255}.
 *
 * <p>Every component is stored as the raw octet value, so wildcards and special values are
 * preserved. For a fully specified date, {@link #toLocalDate} and {@link #of} convert to and from
 * java.time.
 *
 * <p>This type captures the <em>value</em> of a BACnet Date, not a point in time.
 */
public record BacnetDate(int year, int month, int dayOfMonth, int dayOfWeek) implements Encodable {

    /** Application tag number of the Date data type. */
    public static final int APPLICATION_TAG_NUMBER = 10;

    /** Wildcard octet value meaning "unspecified" for any date component. */
    public static final int ANY = 255;

    /** The number of content octets in a Date value. */
    private static final int ENCODED_LENGTH = 4;

    /** BACnet stores the year as years since 1900. */
    private static final int EPOCH_YEAR = 1900;

    /**
     * Builds a fully specified BACnet Date from a java.time {@link LocalDate}.
     *
     * @param localDate the date to convert
     * @return the equivalent BACnet Date with no wildcard components
     */
    public static BacnetDate of(LocalDate localDate) {
        // The year is stored as an offset from 1900, so year 2000 becomes 100. Day-of-week uses
        // java.time numbering, Monday 1 through Sunday 7.
        return new BacnetDate(
                localDate.getYear() - EPOCH_YEAR,
                localDate.getMonthValue(),
                localDate.getDayOfMonth(),
                localDate.getDayOfWeek().getValue());
    }

    /**
     * Returns {@code true} if every component is a real value (no wildcard or special octet), so
     * the date can be converted with {@link #toLocalDate}. Month must be 1-12 and day-of-month
     * 1-31; the special day-of-month markers (last day, odd days, even days) are not accepted.
     *
     * @return whether this date is fully specified
     */
    public boolean isFullySpecified() {
        // Year and day-of-week only have to differ from ANY. Day-of-week plays no part in
        // toLocalDate.
        return year != ANY
                && month >= 1
                && month <= 12
                && dayOfMonth >= 1
                && dayOfMonth <= 31
                && dayOfWeek != ANY;
    }

    /**
     * Tests this date (which may contain wildcard fields) against a concrete date.
     *
     * <p>A {@link #ANY} field matches anything. The day-of-month markers 32 (last day of the
     * month), 33 (odd days) and 34 (even days) are honoured.
     *
     * @param date the date to test against
     * @return {@code true} if every specified field equals the corresponding field of {@code date}
     */
    public boolean matches(LocalDate date) {
        // Each field is checked on its own and ANY skips it. A single mismatch rejects the date.
        if (month != ANY && month != date.getMonthValue()) {
            return false;
        }
        if (dayOfMonth != ANY) {
            int actualDay = date.getDayOfMonth();
            // Values 1-31 must equal the actual day exactly. The three markers below are each
            // tested separately.
            if (dayOfMonth <= 31 && dayOfMonth != actualDay) {
                return false;
            }
            // Marker 32 compares against the month's own length, so it hits the 28th or 29th in
            // February and the 30th or 31st elsewhere.
            if (dayOfMonth == 32 && actualDay != date.lengthOfMonth()) {
                return false;
            }
            // Marker 33 keeps odd days (1, 3, ..., 31). Marker 34 below keeps even days.
            if (dayOfMonth == 33 && actualDay % 2 == 0) {
                return false;
            }
            if (dayOfMonth == 34 && actualDay % 2 != 0) {
                return false;
            }
        }
        if (dayOfWeek != ANY && dayOfWeek != date.getDayOfWeek().getValue()) {
            return false;
        }
        // The concrete year is shifted by 1900 before comparing, so a stored 100 matches year
        // 2000.
        if (year != ANY && year != date.getYear() - EPOCH_YEAR) {
            return false;
        }
        return true;
    }

    /**
     * Converts this date to a java.time {@link LocalDate}.
     *
     * @return the equivalent java.time date
     * @throws IllegalStateException if any component is a wildcard or special value
     */
    public LocalDate toLocalDate() {
        if (!isFullySpecified()) {
            throw new IllegalStateException("Cannot convert a wildcard/special BacnetDate to LocalDate: " + this);
        }
        // Day-of-week is dropped, because LocalDate derives it from year, month and day.
        return LocalDate.of(year + EPOCH_YEAR, month, dayOfMonth);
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
     * Octet order is fixed as year, month, day-of-month, day-of-week. readFields reads them in the
     * same order.
     */
    private void writeFields(EncodeBuffer buffer) {
        buffer.writeByte(year);
        buffer.writeByte(month);
        buffer.writeByte(dayOfMonth);
        buffer.writeByte(dayOfWeek);
    }

    /** Decodes an application-tagged BACnet Date. */
    public static BacnetDate decode(DecodeBuffer buffer) {
        Tag tag = buffer.readTag();
        // The tag, including its exact length of 4, is checked before any field octet is read.
        requireValidTag(tag, TagClass.APPLICATION, APPLICATION_TAG_NUMBER);
        return readFields(buffer);
    }

    /** Decodes a context-tagged BACnet Date. */
    public static BacnetDate decode(DecodeBuffer buffer, int contextTagNumber) {
        Tag tag = buffer.readTag();
        requireValidTag(tag, TagClass.CONTEXT_SPECIFIC, contextTagNumber);
        return readFields(buffer);
    }

    private static BacnetDate readFields(DecodeBuffer buffer) {
        int year = buffer.readUnsignedByte();
        int month = buffer.readUnsignedByte();
        int dayOfMonth = buffer.readUnsignedByte();
        int dayOfWeek = buffer.readUnsignedByte();
        return new BacnetDate(year, month, dayOfMonth, dayOfWeek);
    }

    private static void requireValidTag(Tag tag, TagClass expectedClass, int expectedNumber) {
        if (!tag.isPrimitive() || tag.tagClass() != expectedClass || tag.number() != expectedNumber) {
            throw new BacnetParseException(
                    "Expected Date tag (class=" + expectedClass + ", number=" + expectedNumber + ") but got " + tag);
        }
        // readFields always reads four octets, so any other declared length would misalign the
        // octets that follow.
        if (tag.length() != ENCODED_LENGTH) {
            throw new BacnetParseException("Date value must have length " + ENCODED_LENGTH + ", got " + tag.length());
        }
    }

    @Override
    public String toString() {
        // Only fully specified dates print as year-month-day, with year octet 100 printing as
        // 2000. Others show the raw octets so wildcards stay visible.
        if (isFullySpecified()) {
            return String.format("%04d-%02d-%02d", year + EPOCH_YEAR, month, dayOfMonth);
        }
        return String.format("BacnetDate[year=%d, month=%d, dayOfMonth=%d, dayOfWeek=%d]",
                year, month, dayOfMonth, dayOfWeek);
    }
}
