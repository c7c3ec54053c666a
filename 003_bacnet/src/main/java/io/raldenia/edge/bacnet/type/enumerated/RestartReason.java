/*
 * Represents restart-reason numbers 0 to 8 as shared named constants and encodes or decodes them
 * as BACnet Enumerated values, either application-tagged or under a context tag the caller
 * chooses. Constants enter BY_NUMBER during class initialization. valueOf and both decode methods
 * resolve numbers through that map and otherwise fall back to a new instance with a generated
 * name.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RestartReason implements Encodable, EnumeratedValue {

  /**
   * Its position above the constants matters: register runs in their initializers and needs the
   * map already built.
   */
  private static final Map<Integer, RestartReason> BY_NUMBER = new ConcurrentHashMap<>();

  /**
   * This registered value 0 is separate from the fallback. An unregistered 9 decodes to
   * "unnamed-value-9", not to UNKNOWN.
   */
  public static final RestartReason UNKNOWN = register(0, "unknown");
  public static final RestartReason COLDSTART = register(1, "coldstart");
  public static final RestartReason WARMSTART = register(2, "warmstart");
  public static final RestartReason DETECTED_POWER_LOST = register(3, "detected-power-lost");
  public static final RestartReason DETECTED_POWERED_OFF = register(4, "detected-powered-off");
  public static final RestartReason HARDWARE_WATCHDOG = register(5, "hardware-watchdog");
  public static final RestartReason SOFTWARE_WATCHDOG = register(6, "software-watchdog");
  public static final RestartReason SUSPENDED = register(7, "suspended");
  public static final RestartReason ACTIVATE_CHANGES = register(8, "activate-changes");

  private final int number;
  private final String bacnetName;

  private RestartReason(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static RestartReason register(final int number, final String bacnetName) {
    final RestartReason value = new RestartReason(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  public static RestartReason valueOf(final int number) {
    final RestartReason value = BY_NUMBER.get(number);
    // Lookup uses an autoboxed Integer key. A miss allocates a new instance each time and leaves
    // the registry unchanged.
    return value != null ? value : new RestartReason(number, "unnamed-value-" + number);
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
  public void encode(final EncodeBuffer buffer) {
    new Enumerated(number).encode(buffer);
  }

  public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
    new Enumerated(number).encode(buffer, contextTagNumber);
  }

  public static RestartReason decode(final DecodeBuffer buffer) {
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static RestartReason decode(final DecodeBuffer buffer, final int contextTagNumber) {
    // The tag number must match the one used in encode(buffer, contextTagNumber).
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    return bacnetName;
  }
}
