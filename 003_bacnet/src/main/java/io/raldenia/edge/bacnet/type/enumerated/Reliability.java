/*
 * Turns reliability numbers into shared named constants and encodes or decodes them as BACnet
 * Enumerated values. The registered numbers run from 0 to 25 with gaps at 11 and 22, and those
 * gaps and any number above 25 take the fallback path. register fills BY_NUMBER while the class
 * initializes, and valueOf looks numbers up there. The decode overloads route decoded numbers
 * through valueOf, so no decoded number is rejected here.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Reliability implements Encodable, EnumeratedValue {

  /**
   * Declared ahead of the constants because register writes into it during static initialization.
   * A null map at that point would make class initialization fail.
   */
  private static final Map<Integer, Reliability> BY_NUMBER = new ConcurrentHashMap<>();

  public static final Reliability NO_FAULT_DETECTED = register(0, "no-fault-detected");
  public static final Reliability NO_SENSOR = register(1, "no-sensor");
  public static final Reliability OVER_RANGE = register(2, "over-range");
  public static final Reliability UNDER_RANGE = register(3, "under-range");
  public static final Reliability OPEN_LOOP = register(4, "open-loop");
  public static final Reliability SHORTED_LOOP = register(5, "shorted-loop");
  public static final Reliability NO_OUTPUT = register(6, "no-output");
  public static final Reliability UNRELIABLE_OTHER = register(7, "unreliable-other");
  public static final Reliability PROCESS_ERROR = register(8, "process-error");
  public static final Reliability MULTI_STATE_FAULT = register(9, "multi-state-fault");
  public static final Reliability CONFIGURATION_ERROR = register(10, "configuration-error");
  /**
   * Number 11 is skipped, so valueOf(11) yields a fresh instance named "unnamed-value-11".
   */
  public static final Reliability COMMUNICATION_FAILURE = register(12, "communication-failure");
  public static final Reliability MEMBER_FAULT = register(13, "member-fault");
  public static final Reliability MONITORED_OBJECT_FAULT = register(14, "monitored-object-fault");
  public static final Reliability TRIPPED = register(15, "tripped");
  public static final Reliability LAMP_FAILURE = register(16, "lamp-failure");
  public static final Reliability ACTIVATION_FAILURE = register(17, "activation-failure");
  public static final Reliability RENEW_DHCP_FAILURE = register(18, "renew-dhcp-failure");
  public static final Reliability RENEW_FD_REGISTRATION_FAILURE =
      register(19, "renew-fd-registration-failure");
  public static final Reliability RESTART_AUTO_NEGOTIATION_FAILURE =
      register(20, "restart-auto-negotiation-failure");
  public static final Reliability RESTART_FAILURE = register(21, "restart-failure");
  /**
   * Number 22 is skipped as well, so decoding 22 gives "unnamed-value-22" rather than a constant.
   */
  public static final Reliability FAULTS_LISTED = register(23, "faults-listed");
  public static final Reliability REFERENCED_OBJECT_FAULT = register(24, "referenced-object-fault");
  public static final Reliability MULTI_STATE_OUT_OF_RANGE =
      register(25, "multi-state-out-of-range");

  private final int number;
  private final String bacnetName;

  private Reliability(final int number, final String bacnetName) {
    this.number = number;
    this.bacnetName = bacnetName;
  }

  private static Reliability register(final int number, final String bacnetName) {
    final Reliability value = new Reliability(number, bacnetName);
    BY_NUMBER.put(number, value);
    return value;
  }

  public static Reliability valueOf(final int number) {
    final Reliability value = BY_NUMBER.get(number);
    // Fallback instances are created on every miss and never stored, so identity comparison
    // against them fails even for the same number. Registered values are singletons.
    return value != null ? value : new Reliability(number, "unnamed-value-" + number);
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
    // Writes the application-tagged form; decode(buffer) is the matching reader.
    new Enumerated(number).encode(buffer);
  }

  public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
    new Enumerated(number).encode(buffer, contextTagNumber);
  }

  public static Reliability decode(final DecodeBuffer buffer) {
    // The decoded value is narrowed with an int cast before lookup, then mapped to a constant or a
    // fallback.
    return valueOf((int) Enumerated.decode(buffer).value());
  }

  public static Reliability decode(final DecodeBuffer buffer, final int contextTagNumber) {
    return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
  }

  @Override
  public String toString() {
    // Shows the reliability name, such as "over-range", or the generated fallback name.
    return bacnetName;
  }
}
