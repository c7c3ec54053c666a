/*
 * Maps BACnet program-request numbers to shared constant instances and back, and writes or reads
 * them as BACnet Enumerated values. The static constants fill the BY_NUMBER registry during class
 * initialization. valueOf looks numbers up there, and both decode methods read an Enumerated and
 * route its number through valueOf. Unregistered numbers never fail; they produce a fresh instance
 * with a generated name.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProgramRequest implements Encodable, EnumeratedValue {

  /**
   * Must be declared above the constants because static fields initialize in source order.
   * Otherwise register would see a null map and class initialization would fail.
   */
  private static final Map<Integer, ProgramRequest> BY_NUMBER = new ConcurrentHashMap<>();

  public static final ProgramRequest READY = register(0, "ready");
  public static final ProgramRequest LOAD = register(1, "load");
  public static final ProgramRequest RUN = register(2, "run");
  public static final ProgramRequest HALT = register(3, "halt");
  public static final ProgramRequest RESTART = register(4, "restart");
  public static final ProgramRequest UNLOAD = register(5, "unload");

  private final int number;
  private final String bacnetName;

  private ProgramRequest(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static ProgramRequest register(final int number, final String bacnetName) {
    final ProgramRequest value = new ProgramRequest(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  public static ProgramRequest valueOf(final int number) {
    final ProgramRequest value = BY_NUMBER.get(number);
    // A miss builds a new instance that is not cached, e.g. valueOf(7) gives "unnamed-value-7". No
    // equals is defined, so two such results are distinct objects.
    return value != null ? value : new ProgramRequest(number, "unnamed-value-" + number);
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

  public static ProgramRequest decode(final DecodeBuffer buffer) {
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static ProgramRequest decode(final DecodeBuffer buffer, final int contextTagNumber) {
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    return bacnetName;
  }
}
