/*
 * Models a three-octet month, week and weekday recurrence pattern. fromBytes and decode build it
 * from an octet string, and bytes feeds both encode overloads to write it back. matches tests a
 * calendar date against the pattern. Month and weekday are each checked only when they are not the
 * ANY octet, and a non-wildcard week is handed to matchesWeekOfMonth, which decides alone once the
 * other two have passed.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.time.LocalDate;
import java.util.Arrays;

/**
 * BACnetWeekNDay — month (1–12), week-of-month (1–4 numeric weeks, 5 = days
 * 29–31 of the month, 6 = last seven days) and day-of-week
 * (1=Monday..7=Sunday), each octet 255 for ANY. Encoded as a 3-octet string.
 */
public record WeekNDay(int month, int weekOfMonth, int dayOfWeek) implements Encodable {

    /** Wildcard octet per BACnet. */
    public static final int ANY = 255;

    /**
     * This is the fixed wire length. fromBytes rejects any other length, so decoding a shorter or
     * longer octet string fails with IllegalArgumentException.
     */
    private static final int OCTET_COUNT = 3;

    public static WeekNDay fromBytes(final byte[] bytes) {
        if (bytes.length != OCTET_COUNT) {
            throw new IllegalArgumentException("WeekNDay requires exactly " + OCTET_COUNT + " octets, got " + bytes.length);
        }
        // Masking with 0xFF turns signed bytes back into 0–255. Without it the wildcard octet
        // would read as -1 and never equal ANY.
        return new WeekNDay(bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF);
    }

    /** Returns whether {@code today} falls within this week/day schedule. */
    public boolean matches(final LocalDate today) {
        if (month != ANY && month != today.getMonthValue()) {
            return false;
        }
        if (dayOfWeek != ANY && dayOfWeek != today.getDayOfWeek().getValue()) {
            return false;
        }
        // This is reached only when month and weekday both matched or were wildcards, so from here
        // the week test alone decides the result.
        if (weekOfMonth != ANY) {
            return matchesWeekOfMonth(today);
        }
        return true;
    }

    private boolean matchesWeekOfMonth(final LocalDate today) {
        if (weekOfMonth >= 1 && weekOfMonth <= 4) {
            // Numeric week n covers days 7n-6 to 7n. For week 2 the day must be greater than 7 and
            // at most 14, so days 8 to 14 match.
            return today.getDayOfMonth() > (weekOfMonth - 1) * 7 && today.getDayOfMonth() <= weekOfMonth * 7;
        }
        if (weekOfMonth == 5) {
            return today.getDayOfMonth() > 28;
        }
        if (weekOfMonth == 6) {
            // The last-seven-days window depends on month length. In a 30-day month it needs a day
            // greater than 23, so days 24 to 30 match; in a 28-day February it is days 22 to 28.
            return today.getDayOfMonth() > today.lengthOfMonth() - 7;
        }
        // Week values 0 and 7 to 254 reach here, so a pattern holding one of them matches no date.
        return false;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        new OctetString(bytes()).encode(buffer);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new OctetString(bytes()).encode(buffer, contextTagNumber);
    }

    public static WeekNDay decode(final DecodeBuffer buffer, final int contextTagNumber) {
        final OctetString octetString = OctetString.decode(buffer, contextTagNumber);
        return fromBytes(octetString.bytes());
    }

    private byte[] bytes() {
        // Each cast keeps only the low eight bits. fromBytes reverses this for field values 0–255.
        return new byte[] {(byte) month, (byte) weekOfMonth, (byte) dayOfWeek};
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WeekNDay that)) {
            return false;
        }
        return month == that.month && weekOfMonth == that.weekOfMonth && dayOfWeek == that.dayOfWeek;
    }

    @Override
    public int hashCode() {
        // Hashes the same three octets that equals compares, so equal patterns give equal hash
        // codes.
        return Arrays.hashCode(bytes());
    }
}
