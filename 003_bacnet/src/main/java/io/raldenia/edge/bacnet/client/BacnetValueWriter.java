package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts Java values into BACnet {@link Encodable} primitives, picking the application-tagged
 * type from the value itself. It is a pure utility: every method is a stateless conversion, the
 * class has a private constructor and cannot be instantiated.
 */
public final class BacnetValueWriter {

    private static final Logger log = LoggerFactory.getLogger(BacnetValueWriter.class);

    private static final int MIN_PRIORITY = 1;
    private static final int MAX_PRIORITY = 16;

    /** Case-insensitive strings treated as boolean/binary {@code true} when coercing a bool-ish value. */
    private static final Set<String> ACTIVE_KEYWORDS = Set.of("true", "1", "yes", "y", "on", "active");
    /**
     * Keywords are matched after trimming and lower-casing with Locale.ROOT, so "  ON " counts as
     * active.
     */
    private static final Set<String> INACTIVE_KEYWORDS = Set.of("false", "0", "no", "n", "off", "inactive");

    private BacnetValueWriter() {
        // utility class, no instances
    }

    /**
     * Converts a Java value into the matching BACnet primitive — equivalent to
     * {@link #toBacnetValue(Object, PropertyIdentifier)} with no property context.
     *
     * @param value the value to convert, possibly {@code null}
     * @return the BACnet value as an {@link Encodable}; {@link BacnetNull#INSTANCE} for {@code null}
     */
    public static Encodable toBacnetValue(final Object value) {
        return toBacnetValue(value, null);
    }

    /**
     * Converts a Java value into the matching BACnet primitive, honouring a property-specific
     * coercion when a {@code propertyIdentifier} is supplied, otherwise deriving the type from the
     * value: an {@link Encodable} passes through, a {@link String} is parsed
     * ({@link #fromString(String)}), a {@link Boolean} becomes an active/inactive binary present
     * value, any {@link Number} becomes an unsigned/signed integer or a real, and any other object
     * is rendered to a character string.
     *
     * <p>Property-specific coercions take precedence over the generic value-type conversion: the
     * {@code out-of-service} property is forced to a BACnet boolean, and the {@code cov-increment}
     * property is forced to a real.
     *
     * @param value              the value to convert, possibly {@code null}
     * @param propertyIdentifier the target property, for a property-specific coercion; may be {@code null}
     * @return the BACnet value as an {@link Encodable}; {@link BacnetNull#INSTANCE} for {@code null}
     */
    public static Encodable toBacnetValue(final Object value, final PropertyIdentifier propertyIdentifier) {
        if (value == null) {
            return BacnetNull.INSTANCE;
        }
        if (propertyIdentifier != null) {
            // The override runs before the Encodable pass-through, so even a ready-made value is
            // coerced when the property has an override. A value that coerceBoolean or coerceFloat
            // cannot read yields empty and falls through.
            Optional<Encodable> override = propertySpecificOverride(value, propertyIdentifier);
            // Empty means either no override or an uncoercible value, and in both cases the
            // generic conversion below decides. For example, out-of-service with "maybe" ends up a
            // CharacterString.
            if (override.isPresent()) {
                return override.get();
            }
        }
        if (value instanceof Encodable encodable) {
            return encodable;
        }
        if (value instanceof String string) {
            return fromString(string);
        }
        if (value instanceof Boolean bool) {
            // A plain Boolean becomes BinaryPv, not BacnetBoolean; only the out-of-service
            // override yields BacnetBoolean.
            return bool ? BinaryPv.ACTIVE : BinaryPv.INACTIVE;
        }
        if (value instanceof Number number) {
            return fromNumber(number);
        }
        log.warn("Unknown value type {}, converting to CharacterString", value.getClass().getName());
        return new CharacterString(value.toString());
    }

    /**
     * Applies a property-specific coercion for the properties that have a fixed wire type
     * regardless of the Java value's type, using the caller's requested property identifier.
     *
     * @param value              the raw value
     * @param propertyIdentifier the target property
     * @return the coerced BACnet value, or empty when the property has no override or the value
     *         cannot be coerced
     */
    private static Optional<Encodable> propertySpecificOverride(final Object value, final PropertyIdentifier propertyIdentifier) {
        if (propertyIdentifier.equals(PropertyIdentifier.OUT_OF_SERVICE)) {
            // This forces BacnetBoolean. Without it, true would go through the generic path and be
            // sent as BinaryPv.ACTIVE.
            return coerceBoolean(value).map(bool -> bool ? BacnetBoolean.TRUE : BacnetBoolean.FALSE);
        }
        if (propertyIdentifier.equals(PropertyIdentifier.COV_INCREMENT)) {
            // The result is always a Real, so 2 is sent as Real 2.0 rather than UnsignedInteger 2.
            return coerceFloat(value).map(Real::new);
        }
        return Optional.empty();
    }

    /**
     * Parses a string into a BACnet value: a case-insensitive boolean keyword becomes an
     * active/inactive binary present value, a number-shaped string becomes a real (when it contains
     * a {@code .}) or an integer (unsigned/signed by its sign), and anything else stays a character
     * string preserving the original (un-trimmed, un-lowercased) text.
     *
     * @param raw the raw string value
     * @return the BACnet value
     */
    private static Encodable fromString(final String raw) {
        String trimmed = raw.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);

        // Keywords are checked before numbers, so "1" and "0" become ACTIVE and INACTIVE, never
        // the integers 1 and 0.
        if (ACTIVE_KEYWORDS.contains(lower)) {
            return BinaryPv.ACTIVE;
        }
        if (INACTIVE_KEYWORDS.contains(lower)) {
            return BinaryPv.INACTIVE;
        }

        try {
            // Only a dot selects Real: "2.5" gives Real 2.5, "42" gives UnsignedInteger 42 and
            // "-5" gives SignedInteger -5. "1e3" has no dot, fails Long.parseLong and stays a
            // CharacterString.
            if (trimmed.contains(".")) {
                return new Real(Float.parseFloat(trimmed));
            }
            return fromNumber(Long.parseLong(trimmed));
        } catch (NumberFormatException notNumeric) {
            // The untrimmed raw text is kept, so " abc " keeps its spaces.
            return new CharacterString(raw);
        }
    }

    /**
     * Converts a numeric Java value into a BACnet real (for {@link Float}/{@link Double}) or an
     * unsigned/signed integer (by sign, widened to {@code long}).
     *
     * @param number the numeric value
     * @return the BACnet numeric value
     */
    private static Encodable fromNumber(final Number number) {
        if (number instanceof Float || number instanceof Double) {
            // A Double is narrowed to float, so 0.1d is sent with float precision.
            return new Real(number.floatValue());
        }
        long value = number.longValue();
        // Zero counts as unsigned: 0 gives UnsignedInteger 0 and -3 gives SignedInteger -3.
        return value >= 0 ? new UnsignedInteger(value) : new SignedInteger(value);
    }

    /**
     * Coerces a raw value to a boolean — used for property-specific coercions. A {@link Boolean}
     * passes through, a {@link Number} maps non-zero to {@code true}, and a {@link String} matching
     * an {@link #ACTIVE_KEYWORDS}/{@link #INACTIVE_KEYWORDS} keyword (case-insensitive) maps to the
     * corresponding boolean.
     *
     * @param value the raw value
     * @return the boolean, or empty when it cannot be coerced
     */
    private static Optional<Boolean> coerceBoolean(final Object value) {
        if (value instanceof Boolean bool) {
            return Optional.of(bool);
        }
        if (value instanceof Number number) {
            // intValue truncates first, so 0.5 coerces to false and 1.9 to true.
            return Optional.of(number.intValue() != 0);
        }
        if (value instanceof String string) {
            String lower = string.trim().toLowerCase(Locale.ROOT);
            if (ACTIVE_KEYWORDS.contains(lower)) {
                return Optional.of(Boolean.TRUE);
            }
            if (INACTIVE_KEYWORDS.contains(lower)) {
                return Optional.of(Boolean.FALSE);
            }
        }
        return Optional.empty();
    }

    /**
     * Coerces a raw value to a float — used for property-specific coercions. A {@link Number} is
     * widened to {@code float}, and a {@link String} is parsed (a comma decimal separator is
     * accepted).
     *
     * @param value the raw value
     * @return the float, or empty when it cannot be coerced
     */
    private static Optional<Float> coerceFloat(final Object value) {
        if (value instanceof Number number) {
            return Optional.of(number.floatValue());
        }
        if (value instanceof String string) {
            try {
                // Commas become dots, so "1,5" parses as 1.5. "1,000.5" becomes "1.000.5", fails
                // to parse and yields empty.
                return Optional.of(Float.parseFloat(string.trim().replace(',', '.')));
            } catch (NumberFormatException notFloat) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    // ==================== Priority Validation ====================

    /**
     * Tests whether a value is a valid BACnet priority — within [{@value #MIN_PRIORITY},
     * {@value #MAX_PRIORITY}], with {@code null} accepted as "use the default".
     *
     * @param priority the priority to test, nullable
     * @return {@code true} if valid
     */
    public static boolean isValidPriority(final Integer priority) {
        // The null test must come first, because the comparisons unbox priority and would throw on
        // null.
        return priority == null || (priority >= MIN_PRIORITY && priority <= MAX_PRIORITY);
    }

    /**
     * Validates a priority, throwing when it is out of the allowed range — unlike
     * {@link #isValidPriority(Integer)} this enforces. {@code null} is accepted (defers to the
     * default).
     *
     * @param priority the priority to validate, nullable
     * @throws IllegalArgumentException if the priority is non-null and outside [1, 16]
     */
    public static void validatePriority(final Integer priority) {
        if (!isValidPriority(priority)) {
            throw new IllegalArgumentException(
                    "Invalid BACnet priority: " + priority + ". Must be between " + MIN_PRIORITY
                            + " and " + MAX_PRIORITY + ", or null for default.");
        }
    }
}
