/*
 * Translates program-state numbers 0 to 5 into shared named constants and encodes or decodes them
 * as BACnet Enumerated values, either application-tagged or under a context tag the caller gives.
 * Every constant passes through register, which stores it in BY_NUMBER. valueOf and the decode
 * methods read from that map.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProgramState implements Encodable, EnumeratedValue {

  private static final Map<Integer, ProgramState> BY_NUMBER = new ConcurrentHashMap<>();

  public static final ProgramState IDLE = register(0, "idle");
  public static final ProgramState LOADING = register(1, "loading");
  public static final ProgramState RUNNING = register(2, "running");
  public static final ProgramState WAITING = register(3, "waiting");
  public static final ProgramState HALTED = register(4, "halted");
  public static final ProgramState UNLOADING = register(5, "unloading");

  private final int number;
  private final String bacnetName;

  private ProgramState(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static ProgramState register(final int number, final String bacnetName) {
    final ProgramState value = new ProgramState(number, bacnetName);
    // register is only called from the static field initializers, so the map is filled once during
    // class initialization and only read afterwards. A repeated number would replace the earlier
    // entry for lookups.
    BY_NUMBER.put(number, value);
    return value;
  }

  public static ProgramState valueOf(final int number) {
    final ProgramState value = BY_NUMBER.get(number);
    return value != null ? value : new ProgramState(number, "unnamed-value-" + number);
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

  /**
   * Writes the number under the given context tag. The reader must call decode with the same tag
   * number to get it back.
   */
  public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
    new Enumerated(number).encode(buffer, contextTagNumber);
  }

  public static ProgramState decode(final DecodeBuffer buffer) {
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static ProgramState decode(final DecodeBuffer buffer, final int contextTagNumber) {
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    return bacnetName;
  }
}
