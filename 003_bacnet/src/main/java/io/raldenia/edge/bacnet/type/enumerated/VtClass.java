/*
 * Maps BACnet VT-Class numbers to shared named instances and back, and moves them through the
 * enumerated wire form. The static constants fill a lookup table as the class initialises. valueOf
 * reads that table and falls back to a fresh unnamed instance. Both decode methods end in valueOf,
 * so a decoded known number yields the very object held by the constant. Encoding wraps the number
 * in an Enumerated, either application-tagged or under a context tag the caller supplies.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet VT-Class values (terminal classes).
 */
public final class VtClass implements Encodable, EnumeratedValue {
  /**
   * Declared before the constants so the map already exists when their initialisers call register;
   * if it were placed after them, class initialisation would store into a null map.
   */
  private static final Map<Integer, VtClass> BY_NUMBER = new ConcurrentHashMap<>();

  public static final VtClass DEFAULT_TERMINAL = register(0, "default-terminal");
  public static final VtClass ANSI_X3_64 = register(1, "ansi-x3-64");
  public static final VtClass DEC_VT52 = register(2, "dec-vt52");
  public static final VtClass DEC_VT100 = register(3, "dec-vt100");
  public static final VtClass DEC_VT220 = register(4, "dec-vt220");
  public static final VtClass HP_700_94 = register(5, "hp-700-94");
  public static final VtClass IBM_3130 = register(6, "ibm-3130");

  private final int number;
  private final String bacnetName;

  private VtClass(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static VtClass register(final int number, final String bacnetName) {
    VtClass value = new VtClass(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  /**
   * Returns the VtClass for a number, creating an unnamed instance
   * for values not defined in the standard enumeration.
   */
  public static VtClass valueOf(final int number) {
    VtClass known = BY_NUMBER.get(number);
    if (known != null) {
      return known;
    }
    // Unregistered numbers get a new instance on every call, and that instance is never stored. So
    // valueOf(9) called twice gives two objects that compare unequal, because equals is not
    // overridden; each is named unnamed-value-9.
    return new VtClass(number, "unnamed-value-" + number);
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

  public static VtClass decode(final DecodeBuffer buffer) {
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static VtClass decode(final DecodeBuffer buffer,
                               final int contextTagNumber) {
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    return bacnetName;
  }
}
