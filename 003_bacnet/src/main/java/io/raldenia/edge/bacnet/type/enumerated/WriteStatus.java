/*
 * Gives BACnet Write-Status numbers 0 to 3 shared named instances and converts them to and from
 * the enumerated encoding. Class initialisation registers each constant in a map keyed by number,
 * and valueOf consults that map. The decode methods pass the decoded number through valueOf, so
 * known numbers decode to the constants themselves.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet Write-Status values.
 */
public final class WriteStatus implements Encodable, EnumeratedValue {
  /**
   * Must stay above the constants, because their initialisers run in textual order and store into
   * this map.
   */
  private static final Map<Integer, WriteStatus> BY_NUMBER = new ConcurrentHashMap<>();

  public static final WriteStatus IDLE = register(0, "idle");
  public static final WriteStatus IN_PROGRESS = register(1, "in-progress");
  public static final WriteStatus SUCCESSFUL = register(2, "successful");
  public static final WriteStatus FAILED = register(3, "failed");

  private final int number;
  private final String bacnetName;

  private WriteStatus(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static WriteStatus register(final int number, final String bacnetName) {
    WriteStatus value = new WriteStatus(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  /**
   * Returns the WriteStatus for a number, creating an unnamed instance
   * for values not defined in the standard enumeration.
   */
  public static WriteStatus valueOf(final int number) {
    WriteStatus known = BY_NUMBER.get(number);
    if (known != null) {
      return known;
    }
    // For a number outside 0 to 3, such as 7, this returns a new, uncached instance named
    // unnamed-value-7, which is == or equals only to itself.
    return new WriteStatus(number, "unnamed-value-" + number);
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

  public static WriteStatus decode(final DecodeBuffer buffer) {
    // The int cast narrows whatever the Enumerated decoder returns before the lookup.
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static WriteStatus decode(final DecodeBuffer buffer,
                                   final int contextTagNumber) {
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    return bacnetName;
  }
}
