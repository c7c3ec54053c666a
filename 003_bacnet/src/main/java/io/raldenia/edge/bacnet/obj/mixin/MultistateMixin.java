package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stateless helper for the Multi-State Input/Output/Value objects. All three carry {@code Present_Value} as
 * an {@code Unsigned} and {@code Number_Of_States} as an {@code Unsigned}, and all three apply the same
 * range validation and reliability computation.
 *
 * <p>The validation methods throw {@link ServiceException} with {@link ErrorClass#PROPERTY} +
 * {@link ErrorCode#VALUE_OUT_OF_RANGE} when a value falls outside its allowed range.
 */
public final class MultistateMixin {

    /** Smallest valid state number. */
    public static final int MIN_STATE_NUMBER = 1;

    /** Text used for newly added {@code State_Text} entries. */
    private static final CharacterString DEFAULT_STATE_TEXT = new CharacterString("");

    private MultistateMixin() {}

    /**
     * Throw a {@code VALUE_OUT_OF_RANGE} {@link ServiceException} if {@code presentValue} falls outside
     * {@code [1, numberOfStates]}.
     */
    public static void validatePresentValue(final long presentValue, final long numberOfStates)
            throws ServiceException {
        // Both bounds are inclusive. With 4 states, 1 through 4 pass and 0 or 5 throw. If
        // numberOfStates is 0, every value throws.
        if (presentValue < MIN_STATE_NUMBER || presentValue > numberOfStates) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.VALUE_OUT_OF_RANGE,
                    "Present_Value must be between " + MIN_STATE_NUMBER + " and " + numberOfStates + ", got "
                            + presentValue);
        }
    }

    /**
     * Throw a {@code VALUE_OUT_OF_RANGE} {@link ServiceException} if a {@code Number_Of_States} write would
     * drop it below the minimum of 1.
     */
    public static void validateNumberOfStates(final long numberOfStates) throws ServiceException {
        // Only the lower bound is checked here. A shrink below the current Present_Value is not
        // rejected by this method.
        if (numberOfStates < MIN_STATE_NUMBER) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.VALUE_OUT_OF_RANGE,
                    "Number_Of_States must be at least 1, got " + numberOfStates);
        }
    }

    /**
     * Resize a {@code State_Text} list to match a new {@code Number_Of_States}. New entries default to an
     * empty string; entries beyond the new size are dropped. The result is unmodifiable.
     */
    public static List<CharacterString> resizeStateText(final List<CharacterString> current, final long newSize) {
        // newSize must fit in an int because the cast keeps only the low 32 bits. A negative size
        // makes the ArrayList constructor throw.
        final int size = (int) newSize;
        final List<CharacterString> resized = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Entries are kept by position. Three texts resized to 5 keep all three and add two
            // empty ones; resized to 2, they keep only the first two.
            if (i < current.size()) {
                resized.add(current.get(i));
            } else {
                // Every padded slot shares the same empty instance.
                resized.add(DEFAULT_STATE_TEXT);
            }
        }
        return Collections.unmodifiableList(resized);
    }

    /**
     * Compute the reliability that a confirmed {@code Present_Value} would produce. When
     * {@code Present_Value > Number_Of_States} and {@code Out_Of_Service} is {@code FALSE}, the object
     * reports {@link Reliability#MULTI_STATE_OUT_OF_RANGE}. When proposed equals or falls below {@code N}
     * after an out-of-range value was previously written, the reliability clears to
     * {@link Reliability#NO_FAULT_DETECTED}. When {@code Out_Of_Service} is {@code TRUE}, the reliability
     * is left unchanged. A {@link Reliability#CONFIGURATION_ERROR} is always kept.
     */
    public static Reliability computeReliability(
            final long presentValue,
            final long numberOfStates,
            final boolean outOfService,
            final Reliability current) {
        // This check comes first, so while out of service even a CONFIGURATION_ERROR or an
        // out-of-range value leaves reliability as it is.
        if (outOfService) {
            return current;
        }
        // A configuration error outranks the out-of-range fault and is never overwritten here.
        if (Reliability.CONFIGURATION_ERROR.equals(current)) {
            return current;
        }
        // Only the upper bound counts. A Present_Value of 0 is not reported as out of range.
        final boolean outOfRange = presentValue > numberOfStates;
        if (outOfRange) {
            return Reliability.MULTI_STATE_OUT_OF_RANGE;
        }
        // Only the fault this method sets is cleared. Any other reliability passes through
        // unchanged.
        if (Reliability.MULTI_STATE_OUT_OF_RANGE.equals(current)) {
            return Reliability.NO_FAULT_DETECTED;
        }
        return current;
    }
}
