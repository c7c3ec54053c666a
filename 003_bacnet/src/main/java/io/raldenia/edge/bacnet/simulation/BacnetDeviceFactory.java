/*
 * Assembles one simulated device object and populates it with a fixed set of objects. These are
 * two analog inputs and a binary input whose present values come from caller-supplied suppliers;
 * an analog and a binary output; an analog and a binary value; a multi-state operating mode; and
 * notification-class, event-enrollment, trend-log, schedule and calendar objects. create checks
 * its arguments, adds each object to the DeviceObject, and returns it together with handles to the
 * outputs, the setpoint and the occupancy override so the caller can work with them directly.
 * Profile changes only the model name and the notification-class name, and the clock is passed
 * only to the schedule and calendar.
 */
package io.raldenia.edge.bacnet.simulation;

import io.raldenia.edge.bacnet.obj.AnalogInputObject;
import io.raldenia.edge.bacnet.obj.AnalogOutputObject;
import io.raldenia.edge.bacnet.obj.AnalogValueObject;
import io.raldenia.edge.bacnet.obj.BinaryInputObject;
import io.raldenia.edge.bacnet.obj.BinaryOutputObject;
import io.raldenia.edge.bacnet.obj.BinaryValueObject;
import io.raldenia.edge.bacnet.obj.CalendarObject;
import io.raldenia.edge.bacnet.obj.DeviceObject;
import io.raldenia.edge.bacnet.obj.EventEnrollmentObject;
import io.raldenia.edge.bacnet.obj.MultistateValueObject;
import io.raldenia.edge.bacnet.obj.NotificationClassObject;
import io.raldenia.edge.bacnet.obj.ScheduleObject;
import io.raldenia.edge.bacnet.obj.TrendLogObject;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.constructed.CalendarEntry;
import io.raldenia.edge.bacnet.type.constructed.DateRange;
import io.raldenia.edge.bacnet.type.constructed.SpecialEvent;
import io.raldenia.edge.bacnet.type.constructed.SpecialEventPeriod;
import io.raldenia.edge.bacnet.type.constructed.TimeValue;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Builds a canonical VAV simulation device shared by the BACnet/IP + MS/TP
 * profile and the BACnet/SC profile, so both model the same surface:
 * analog/binary input+output process values bound to live suppliers, control
 * setpoints, notification, event enrollment, trending, and scheduling/calendar
 * objects.
 */
public final class BacnetDeviceFactory {

    /**
     * create does not read these defaults; they are available to callers that build the input
     * bindings themselves.
     */
    public static final float DEFAULT_ZONE_TEMPERATURE = 72.0f;
    public static final float DEFAULT_HUMIDITY = 42.0f;
    public static final BinaryPv DEFAULT_FAN_STATUS = BinaryPv.ACTIVE;

    /**
     * The same manufacturer string is given to every device this factory builds, whatever the
     * profile.
     */
    private static final String MANUFACTURER = "Example Automation";

    /**
     * Private constructor, so the class is used only through its static create method.
     */
    private BacnetDeviceFactory() {
    }

    /** Which protocol profile a device is built for (affects model/alarm naming only). */
    public enum Profile {
        LEGACY_IP_MSTP,
        LEGACY_SC
    }

    /** Identity of the simulated device. */
    public record DeviceIdentity(int deviceInstance, String deviceName, int vendorIdentifier) {
    }

    /**
     * Live process-value suppliers for the analog/binary input objects.
     */
    public record InputBindings(
            Supplier<Float> zoneTemperature,
            Supplier<Float> humidity,
            Supplier<BinaryPv> fanStatus
    ) {
        /**
         * Each supplier must be non-null; the values the suppliers later return are not checked
         * here.
         */
        public InputBindings {
            Objects.requireNonNull(zoneTemperature, "zoneTemperature");
            Objects.requireNonNull(humidity, "humidity");
            Objects.requireNonNull(fanStatus, "fanStatus");
        }
    }

    /**
     * The built device plus handles to its command outputs and to the
     * setpoint / occupancy-override objects.
     */
    public record SimulatedDevice(
            DeviceObject device,
            AnalogOutputObject damperCommand,
            BinaryOutputObject fanCommand,
            AnalogValueObject setpoint,
            BinaryValueObject occupancyOverride
    ) {
        /**
         * All five handles are required, so create can only return a fully populated result.
         */
        public SimulatedDevice {
            Objects.requireNonNull(device, "device");
            Objects.requireNonNull(damperCommand, "damperCommand");
            Objects.requireNonNull(fanCommand, "fanCommand");
            Objects.requireNonNull(setpoint, "setpoint");
            Objects.requireNonNull(occupancyOverride, "occupancyOverride");
        }
    }

    /**
     * Creates the full object-rich VAV device. Schedule and calendar objects are
     * given {@code clock}.
     *
     * @param identity     identity of the device
     * @param profile      protocol profile (model/alarm naming)
     * @param inputs       live suppliers for the process inputs
     * @param clock        clock for the schedule and calendar objects
     */
    public static SimulatedDevice create(
            final DeviceIdentity identity,
            final Profile profile,
            final InputBindings inputs,
            final Clock clock) {
        // Arguments are checked before anything is built, so a null argument throws a
        // NullPointerException naming it and no partial device is created.
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(inputs, "inputs");
        Objects.requireNonNull(clock, "clock");

        DeviceObject device = new DeviceObject(
                identity.deviceInstance(),
                identity.deviceName(),
                identity.vendorIdentifier(),
                MANUFACTURER,
                modelName(profile));

        // Process inputs (polled present-values).
        device.addObject(new AnalogInputObject(1, "Zone Temperature",
                inputs.zoneTemperature(), EngineeringUnits.DEGREES_FAHRENHEIT));
        device.addObject(new AnalogInputObject(2, "Relative Humidity",
                inputs.humidity(), EngineeringUnits.PERCENT_RELATIVE_HUMIDITY));
        // The binary input reads its present value through the fan-status supplier rather than
        // holding a fixed value.
        device.addObject(new BinaryInputObject(1, "Fan Status", inputs.fanStatus()));

        // Command outputs.
        AnalogOutputObject damperCommand = new AnalogOutputObject(1, "Damper Command",
                50.0f, 0.0f, EngineeringUnits.PERCENT);
        // The outputs are kept in locals as well as added to the device, so the returned
        // SimulatedDevice refers to the same instances the device holds.
        BinaryOutputObject fanCommand = new BinaryOutputObject(1, "Fan Command",
                BinaryPv.INACTIVE, BinaryPv.INACTIVE);
        device.addObject(damperCommand);
        device.addObject(fanCommand);

        // Control surface: a setpoint and an occupancy override.
        AnalogValueObject setpoint = new AnalogValueObject(1, "Setpoint", 70.0f,
                EngineeringUnits.DEGREES_FAHRENHEIT);
        // The setpoint and override are likewise kept as locals so they can be returned as
        // handles.
        BinaryValueObject occupancyOverride = new BinaryValueObject(1, "Occupancy Override", BinaryPv.INACTIVE);
        device.addObject(setpoint);
        device.addObject(occupancyOverride);

        // Operating mode (multi-state).
        MultistateValueObject operatingMode = new MultistateValueObject(1, "Operating Mode", 1L, 4L);
        // Four labels are supplied, one for each state from 1 to 4, matching the 1L and 4L given
        // to the constructor; under BACnet multi-state numbering, state 1 is Auto and state 4 is
        // Off.
        operatingMode.setStateText(List.of("Auto", "Heating", "Cooling", "Off"));
        device.addObject(operatingMode);

        // Management: notification class, event enrollment, trend log,
        // and the schedule/calendar scheduling objects.
        device.addObject(new NotificationClassObject(1, alarmName(profile)));
        device.addObject(new EventEnrollmentObject(1, "High Zone Temperature"));
        device.addObject(new TrendLogObject(1, "Zone Temperature Trend",
                "5-minute zone temp", 480, false, false));
        // The schedule's exception entry refers to calendar instance 1, which is the calendar
        // added on the next line; changing either instance number alone breaks that link.
        device.addObject(occupancySchedule(clock));
        device.addObject(holidayCalendar(clock));

        return new SimulatedDevice(device, damperCommand, fanCommand, setpoint, occupancyOverride);
    }

    /**
     * This is an exhaustive switch over Profile with no default, so adding a Profile constant
     * without a case here is a compile error.
     */
    private static String modelName(final Profile profile) {
        return switch (profile) {
            case LEGACY_IP_MSTP -> "example-edge-simulator";
            case LEGACY_SC -> "example-edge-bacnet-sc-sim";
        };
    }

    /**
     * Same exhaustive pattern as modelName, so each profile must be given its own alarm name.
     */
    private static String alarmName(final Profile profile) {
        return switch (profile) {
            case LEGACY_IP_MSTP -> "Sim Alarms";
            case LEGACY_SC -> "SC Alarms";
        };
    }

    /** Weekly occupancy schedule (present value ACTIVE during business hours) plus a holiday exception. */
    private static ScheduleObject occupancySchedule(final Clock clock) {
        ScheduleObject schedule = new ScheduleObject(1, "Occupancy Schedule", clock);

        // Weekdays 1 to 5 share two transitions, ACTIVE at 06:00 and INACTIVE at 20:00. Day 6 gets
        // a shorter window from 08:00 to 14:00, and day 7 is never set here.
        TimeValue occupied = binaryEntry(6, 0, BinaryPv.ACTIVE);
        TimeValue released = binaryEntry(20, 0, BinaryPv.INACTIVE);
        // The same two TimeValue instances are reused in the list for every weekday.
        for (int day = 1; day <= 5; day++) {
            schedule.setWeeklyEntry(day, List.of(occupied, released));
        }
        schedule.setWeeklyEntry(6, List.of(binaryEntry(8, 0, BinaryPv.ACTIVE),
                binaryEntry(14, 0, BinaryPv.INACTIVE)));

        // The effective period limits when the weekly entries apply; both ends are fixed constants
        // and are not derived from the clock.
        schedule.setEffectivePeriod(new DateRange(
                BacnetDate.of(java.time.LocalDate.of(2024, 1, 1)),
                BacnetDate.of(java.time.LocalDate.of(2034, 12, 31))));

        // Holiday exception referencing the holiday calendar (object instance 1).
        ObjectIdentifier holidayCalendar = new ObjectIdentifier(ObjectType.CALENDAR.number(), 1);
        // On days matched by the referenced calendar, this exception forces INACTIVE from
        // midnight, overriding the weekly occupied window.
        schedule.addExceptionEntry(new SpecialEvent(
                new SpecialEventPeriod.CalendarReferencePeriod(holidayCalendar),
                List.of(binaryEntry(0, 0, BinaryPv.INACTIVE)), 8L));

        return schedule;
    }

    private static CalendarObject holidayCalendar(final Clock clock) {
        // The calendar receives separate single-date entries plus one date range that spans them,
        // so the dates are covered by more than one entry.
        CalendarObject calendar = new CalendarObject(1, "Holiday Calendar", clock);
        LocalDate[] holidays = new LocalDate[] {
                LocalDate.of(2026, 12, 25),
                LocalDate.of(2027, 1, 1),
        };
        // Each date in the array becomes its own DateEntry, in array order.
        for (LocalDate closure : holidays) {
            calendar.addEntry(new CalendarEntry.DateEntry(BacnetDate.of(closure)));
        }
        calendar.addEntry(new CalendarEntry.DateRangeEntry(new DateRange(
                BacnetDate.of(LocalDate.of(2026, 12, 24)),
                BacnetDate.of(LocalDate.of(2027, 1, 2)))));
        return calendar;
    }

    private static TimeValue binaryEntry(final int hour, final int minute, final BinaryPv value) {
        // Seconds and hundredths are always zero, so every entry falls on a whole minute. For
        // example, binaryEntry(6, 0, ACTIVE) gives 06:00:00.00 with the BinaryPv wrapped as an
        // application value.
        return new TimeValue(new BacnetTime(hour, minute, 0, 0), ApplicationValue.of(value));
    }
}
