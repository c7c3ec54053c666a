/*
 * Represents the four registered protocol levels as shared instances keyed by number, with
 * Enumerated-based encoding and decoding around them. decode reads a number from the buffer and
 * hands it to valueOf. A decoded 2 returns the BACNET_APPLICATION constant itself, while an
 * unregistered 9 returns a new instance named "unnamed-value-9".
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProtocolLevel implements Encodable, EnumeratedValue {

  private static final Map<Integer, ProtocolLevel> BY_NUMBER = new ConcurrentHashMap<>();

  public static final ProtocolLevel PHYSICAL = register(0, "physical");
  public static final ProtocolLevel PROTOCOL = register(1, "protocol");
  public static final ProtocolLevel BACNET_APPLICATION = register(2, "bacnet-application");
  public static final ProtocolLevel NON_BACNET_APPLICATION = register(3, "non-bacnet-application");

  private final int number;
  private final String bacnetName;

  private ProtocolLevel(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static ProtocolLevel register(final int number, final String bacnetName) {
    final ProtocolLevel value = new ProtocolLevel(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  public static ProtocolLevel valueOf(final int number) {
    final ProtocolLevel value = BY_NUMBER.get(number);
    // Registered numbers return the same object each time, so == works for them. Fallback
    // instances are not added to BY_NUMBER, which keeps the registry fixed at four entries.
    return value != null ? value : new ProtocolLevel(number, "unnamed-value-" + number);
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

  public static ProtocolLevel decode(final DecodeBuffer buffer) {
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static ProtocolLevel decode(final DecodeBuffer buffer, final int contextTagNumber) {
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    // Returns the protocol name rather than the number, so logs show text such as "physical".
    return bacnetName;
  }
}
