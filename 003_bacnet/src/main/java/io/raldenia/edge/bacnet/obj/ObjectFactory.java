/*
 * Builds a new BACnet object of a requested type with default initial values, for dynamic
 * creation. A static table maps each object type's number to a creator lambda that takes an
 * instance number and a name. create() settles the name, looks up the creator and builds the
 * object, throwing for types that have no entry. The table is filled once in the static
 * initializer and then frozen.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
import io.raldenia.edge.bacnet.type.enumerated.FileAccessMethod;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyMode;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyOperation;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyState;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.SilencedState;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Default (zero/blank) construction of BACnet objects by object type. */
final class ObjectFactory {

  /**
   * The shared starting value for analog objects; analog outputs receive it for two constructor
   * arguments.
   */
  private static final float DEFAULT_ANALOG_VALUE = 0f;
  /**
   * Multistate objects start with two states and a present value of 1, which lies inside the range
   * 1..2.
   */
  private static final long DEFAULT_NUMBER_OF_STATES = 2;

  /**
   * Keyed by the object type's number rather than the enum constant, so create() looks up by
   * objectType.number().
   */
  private static final Map<Integer, Creator> CREATORS;

  static {
    var map = new HashMap<Integer, Creator>();
    map.put(
        ObjectType.ANALOG_VALUE.number(),
        (i, n) -> new AnalogValueObject(i, n, DEFAULT_ANALOG_VALUE, EngineeringUnits.NO_UNITS));
    // Input objects take a value supplier rather than a value, so they get a supplier that returns
    // the constant default.
    map.put(
        ObjectType.ANALOG_INPUT.number(),
        (i, n) -> new AnalogInputObject(i, n, () -> DEFAULT_ANALOG_VALUE, EngineeringUnits.NO_UNITS));
    map.put(
        ObjectType.ANALOG_OUTPUT.number(),
        (i, n) ->
            new AnalogOutputObject(
                i, n, DEFAULT_ANALOG_VALUE, DEFAULT_ANALOG_VALUE, EngineeringUnits.NO_UNITS));
    map.put(
        ObjectType.BINARY_VALUE.number(),
        (i, n) -> new BinaryValueObject(i, n, BinaryPv.INACTIVE));
    map.put(
        ObjectType.BINARY_INPUT.number(),
        (i, n) -> new BinaryInputObject(i, n, () -> BinaryPv.INACTIVE));
    map.put(
        ObjectType.BINARY_OUTPUT.number(),
        (i, n) -> new BinaryOutputObject(i, n, BinaryPv.INACTIVE, BinaryPv.INACTIVE));
    map.put(
        ObjectType.MULTI_STATE_VALUE.number(),
        (i, n) -> new MultistateValueObject(i, n, 1L, DEFAULT_NUMBER_OF_STATES));
    map.put(
        ObjectType.MULTI_STATE_INPUT.number(),
        (i, n) -> new MultiStateInputObject(i, n, () -> 1L, DEFAULT_NUMBER_OF_STATES));
    map.put(
        ObjectType.MULTI_STATE_OUTPUT.number(),
        (i, n) -> new MultiStateOutputObject(i, n, 1L, DEFAULT_NUMBER_OF_STATES));
    // A file object starts with the type string "binary", empty contents and stream access.
    map.put(
        ObjectType.FILE.number(),
        (i, n) ->
            new FileObject(
                i, n, "binary", new byte[0], FileAccessMethod.STREAM_ACCESS));
    map.put(ObjectType.CALENDAR.number(), (i, n) -> new CalendarObject(i, n));
    map.put(ObjectType.NOTIFICATION_CLASS.number(), (i, n) -> new NotificationClassObject(i, n));
    map.put(ObjectType.SCHEDULE.number(), (i, n) -> new ScheduleObject(i, n));
    map.put(ObjectType.PROGRAM.number(), (i, n) -> new ProgramObject(i, n, ""));
    map.put(ObjectType.ACCUMULATOR.number(), (i, n) -> new AccumulatorObject(i, n));
    map.put(ObjectType.TREND_LOG.number(), (i, n) -> new TrendLogObject(i, n));
    map.put(ObjectType.EVENT_LOG.number(), (i, n) -> new EventLogObject(i, n, 64));
    map.put(
        ObjectType.NOTIFICATION_FORWARDER.number(), (i, n) -> new NotificationForwarderObject(i, n));
    map.put(
        ObjectType.EVENT_ENROLLMENT.number(),
        (i, n) -> new EventEnrollmentObject(i, n));
    map.put(
        ObjectType.ALERT_ENROLLMENT.number(),
        (i, n) ->
            new AlertEnrollmentObject(
                i,
                n,
                new ObjectIdentifier(ObjectType.DEVICE.number(), 0),
                0,
                0L,
                NotifyType.ALARM));
    // Averaging, pulse converter and trend log multiple objects are each given the system UTC
    // clock.
    map.put(
        ObjectType.AVERAGING.number(),
        (i, n) ->
            new AveragingObject(i, n, null, 60L, 10L, Clock.systemUTC()));
    map.put(
        ObjectType.CHARACTERSTRING_VALUE.number(),
        (i, n) -> new CharacterStringValueObject(i, n, "", false));
    map.put(ObjectType.GROUP.number(), (i, n) -> new GroupObject(i, n, List.of()));
    map.put(
        ObjectType.LIFE_SAFETY_POINT.number(),
        (i, n) ->
            new LifeSafetyPointObject(
                i,
                n,
                LifeSafetyState.QUIET,
                LifeSafetyMode.OFF,
                true,
                List.of(LifeSafetyMode.OFF, LifeSafetyMode.ON),
                LifeSafetyOperation.NONE,
                SilencedState.UNSILENCED));
    // The life safety zone gets the same defaults as the life safety point, plus an empty list as
    // its last argument.
    map.put(
        ObjectType.LIFE_SAFETY_ZONE.number(),
        (i, n) ->
            new LifeSafetyZoneObject(
                i,
                n,
                LifeSafetyState.QUIET,
                LifeSafetyMode.OFF,
                true,
                List.of(LifeSafetyMode.OFF, LifeSafetyMode.ON),
                LifeSafetyOperation.NONE,
                SilencedState.UNSILENCED,
                List.of()));
    map.put(
        ObjectType.PULSE_CONVERTER.number(),
        (i, n) ->
            new PulseConverterObject(
                i, n, EngineeringUnits.NO_UNITS, 1.0f, true, Clock.systemUTC()));
    map.put(
        ObjectType.TREND_LOG_MULTIPLE.number(),
        (i, n) ->
            new TrendLogMultipleObject(
                i,
                n,
                "",
                100,
                false,
                false,
                0L,
                List.of(),
                Clock.systemUTC()));
    // Map.copyOf freezes the table, so no types can be added after class initialization.
    CREATORS = Map.copyOf(map);
  }

  private ObjectFactory() {}

  static BacnetObject create(ObjectType objectType, int instanceNumber, String objectName) {
    // Only a null name triggers the generated default; any other value, including an empty string,
    // is used unchanged. The name is settled before the lookup.
    String name = objectName != null ? objectName : defaultName(objectType, instanceNumber);
    Creator creator = CREATORS.get(objectType.number());
    if (creator == null) {
      throw new UnsupportedOperationException(
          "Dynamic creation not supported for object type " + objectType);
    }
    return creator.create(instanceNumber, name);
  }

  private static String defaultName(ObjectType objectType, int instanceNumber) {
    // Hyphens become spaces. For example, a bacnetName of "analog-value" with instance 3 gives
    // "analog value 3".
    return objectType.bacnetName().replace('-', ' ') + " " + instanceNumber;
  }

  /**
   * Each call to a creator constructs a fresh object, so objects from repeated create() calls
   * never share state.
   */
  @FunctionalInterface
  private interface Creator {

    /**
     * Creates an object with zero/blank initial state.
     *
     * @param instanceNumber object instance number
     * @param objectName object name
     * @return new object
     */
    BacnetObject create(int instanceNumber, String objectName);
  }
}
