/*
 * Gives each reject-reason number from 0 to 10 a shared named instance and turns any other number
 * into an instance named with a proprietary prefix. The class implements only EnumeratedValue and
 * has no encode or decode methods, so it offers no buffer reading or writing. Conversion goes only
 * through valueOf and number().
 */
package io.raldenia.edge.bacnet.type.enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BACnetRejectReason enumeration. Numbers without a registered value fall back to a generic
 * proprietary name.
 */
public final class RejectReason implements EnumeratedValue {

  /**
   * register fills this map while the constants initialize, which is why it precedes them. It is
   * only read afterwards.
   */
  private static final Map<Integer, RejectReason> BY_NUMBER = new ConcurrentHashMap<>();

  public static final RejectReason OTHER = register(0, "other");
  public static final RejectReason BUFFER_OVERFLOW = register(1, "buffer-overflow");
  public static final RejectReason INCONSISTENT_PARAMETERS = register(2, "inconsistent-parameters");
  public static final RejectReason INVALID_PARAMETER_DATA_TYPE =
      register(3, "invalid-parameter-data-type");
  public static final RejectReason INVALID_TAG = register(4, "invalid-tag");
  public static final RejectReason MISSING_REQUIRED_PARAMETER =
      register(5, "missing-required-parameter");
  public static final RejectReason PARAMETER_OUT_OF_RANGE = register(6, "parameter-out-of-range");
  public static final RejectReason TOO_MANY_ARGUMENTS = register(7, "too-many-arguments");
  public static final RejectReason UNDEFINED_ENUMERATION = register(8, "undefined-enumeration");
  public static final RejectReason UNRECOGNIZED_SERVICE = register(9, "unrecognized-service");
  public static final RejectReason INVALID_DATA_ENCODING = register(10, "invalid-data-encoding");

  private final int number;
  private final String bacnetName;

  private RejectReason(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static RejectReason register(final int number, final String bacnetName) {
    final RejectReason value = new RejectReason(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  public static RejectReason valueOf(final int number) {
    final RejectReason value = BY_NUMBER.get(number);
    // For example, valueOf(64) returns a new "proprietary-value-64" instance, while valueOf(3)
    // returns the INVALID_PARAMETER_DATA_TYPE constant itself. Fallback instances are not cached
    // and cannot be compared by identity.
    return value != null ? value : new RejectReason(number, "proprietary-value-" + number);
  }

  @Override
  public int number() {
    return number;
  }

  @Override
  public String bacnetName() {
    return bacnetName;
  }

  @Override
  public String toString() {
    // Prints the name, so a fallback shows its number inside the generated text.
    return bacnetName;
  }
}
