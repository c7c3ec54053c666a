/*
 * Maps relationship numbers 0 to 29 to shared named constants and encodes or decodes them as
 * BACnet Enumerated values. After 0 and 1 the constants come in pairs, one direction and its
 * inverse at consecutive numbers (CONTAINS 2 and CONTAINED_BY 3), but the class only stores them
 * and computes no inverse. Each constant is put in BY_NUMBER during class initialization, and
 * valueOf reads that map. The decode overloads pass the decoded number through valueOf, so unknown
 * numbers come back as new instances rather than errors.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Relationship implements Encodable, EnumeratedValue {

  /**
   * Must precede the constants because static initializers run top to bottom and register writes
   * into this map.
   */
  private static final Map<Integer, Relationship> BY_NUMBER = new ConcurrentHashMap<>();

  /**
   * UNKNOWN is the registered value 0. valueOf does not return it for an unregistered number; that
   * case gets an "unnamed-value-" name instead.
   */
  public static final Relationship UNKNOWN = register(0, "unknown");
  public static final Relationship DEFAULT = register(1, "default");
  public static final Relationship CONTAINS = register(2, "contains");
  public static final Relationship CONTAINED_BY = register(3, "contained-by");
  public static final Relationship USES = register(4, "uses");
  public static final Relationship USED_BY = register(5, "used-by");
  public static final Relationship COMMANDS = register(6, "commands");
  public static final Relationship COMMANDED_BY = register(7, "commanded-by");
  public static final Relationship ADJUSTS = register(8, "adjusts");
  public static final Relationship ADJUSTED_BY = register(9, "adjusted-by");
  public static final Relationship INGRESS = register(10, "ingress");
  public static final Relationship EGRESS = register(11, "egress");
  public static final Relationship SUPPLIES_AIR = register(12, "supplies-air");
  public static final Relationship RECEIVES_AIR = register(13, "receives-air");
  public static final Relationship SUPPLIES_HOT_AIR = register(14, "supplies-hot-air");
  public static final Relationship RECEIVES_HOT_AIR = register(15, "receives-hot-air");
  public static final Relationship SUPPLIES_COOL_AIR = register(16, "supplies-cool-air");
  public static final Relationship RECEIVES_COOL_AIR = register(17, "receives-cool-air");
  public static final Relationship SUPPLIES_POWER = register(18, "supplies-power");
  public static final Relationship RECEIVES_POWER = register(19, "receives-power");
  public static final Relationship SUPPLIES_GAS = register(20, "supplies-gas");
  public static final Relationship RECEIVES_GAS = register(21, "receives-gas");
  public static final Relationship SUPPLIES_WATER = register(22, "supplies-water");
  public static final Relationship RECEIVES_WATER = register(23, "receives-water");
  public static final Relationship SUPPLIES_HOT_WATER = register(24, "supplies-hot-water");
  public static final Relationship RECEIVES_HOT_WATER = register(25, "receives-hot-water");
  public static final Relationship SUPPLIES_COOL_WATER = register(26, "supplies-cool-water");
  public static final Relationship RECEIVES_COOL_WATER = register(27, "receives-cool-water");
  public static final Relationship SUPPLIES_STEAM = register(28, "supplies-steam");
  public static final Relationship RECEIVES_STEAM = register(29, "receives-steam");

  private final int number;
  private final String bacnetName;

  private Relationship(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static Relationship register(final int number, final String bacnetName) {
    final Relationship value = new Relationship(number, bacnetName);
    // put replaces any earlier entry with the same number, so a duplicated number would make
    // valueOf return only the later constant.
    BY_NUMBER.put(number, value);
    return value;
  }

  public static Relationship valueOf(final int number) {
    final Relationship value = BY_NUMBER.get(number);
    // Every registered number from 0 through 29 returns its constant. A number such as 30 returns
    // a new "unnamed-value-30" instance that is not stored.
    return value != null ? value : new Relationship(number, "unnamed-value-" + number);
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
    // The context-tagged form. Reading it back needs decode(buffer, contextTagNumber) with the
    // same tag number.
    new Enumerated(number).encode(buffer, contextTagNumber);
  }

  public static Relationship decode(final DecodeBuffer buffer) {
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static Relationship decode(final DecodeBuffer buffer, final int contextTagNumber) {
    // Reads a context-tagged Enumerated with the given tag number and converts it through valueOf.
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    return bacnetName;
  }
}
