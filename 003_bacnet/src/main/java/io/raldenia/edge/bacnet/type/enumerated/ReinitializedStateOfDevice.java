/*
 * Holds the eight reinitialized-state numbers 0 to 7 as shared instances and moves them to and
 * from the wire as BACnet Enumerated values. Constants register themselves in BY_NUMBER while the
 * class initializes. valueOf consults that map, and the decode overloads feed the decoded number
 * into valueOf. The fallback name for an unregistered number uses the "unknown-value-" prefix, so
 * 8 becomes "unknown-value-8".
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The BACnetReinitializedStateOfDevice enumeration. */
public final class ReinitializedStateOfDevice implements Encodable, EnumeratedValue {

  /**
   * Declared before the constants so that it exists when their initializers call register. Moving
   * it below them would throw during class initialization.
   */
  private static final Map<Integer, ReinitializedStateOfDevice> BY_NUMBER =
      new ConcurrentHashMap<>();

  public static final ReinitializedStateOfDevice COLDSTART = register(0, "coldstart");
  public static final ReinitializedStateOfDevice WARMSTART = register(1, "warmstart");
  public static final ReinitializedStateOfDevice START_BACKUP = register(2, "start-backup");
  public static final ReinitializedStateOfDevice END_BACKUP = register(3, "end-backup");
  public static final ReinitializedStateOfDevice START_RESTORE = register(4, "start-restore");
  public static final ReinitializedStateOfDevice END_RESTORE = register(5, "end-restore");
  public static final ReinitializedStateOfDevice ABORT_RESTORE = register(6, "abort-restore");
  public static final ReinitializedStateOfDevice ACTIVATE_CHANGES = register(7, "activate-changes");

  private final int number;
  private final String bacnetName;

  private ReinitializedStateOfDevice(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static ReinitializedStateOfDevice register(final int number, final String bacnetName) {
    final ReinitializedStateOfDevice value = new ReinitializedStateOfDevice(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  public static ReinitializedStateOfDevice valueOf(final int number) {
    final ReinitializedStateOfDevice value = BY_NUMBER.get(number);
    // A miss allocates a new instance each time and does not store it, so repeated lookups of the
    // same unregistered number return different objects.
    return value != null
        ? value
        : new ReinitializedStateOfDevice(number, "unknown-value-" + number);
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

  /**
   * Reads an application-tagged Enumerated. A context-tagged value needs the overload that takes
   * the tag number.
   */
  public static ReinitializedStateOfDevice decode(final DecodeBuffer buffer) {
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static ReinitializedStateOfDevice decode(
      final DecodeBuffer buffer, final int contextTagNumber) {
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    return bacnetName;
  }
}
