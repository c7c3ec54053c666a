package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.TagClass;
import io.raldenia.edge.bacnet.type.constructed.CalendarResolver;
import io.raldenia.edge.bacnet.type.constructed.DailySchedule;
import io.raldenia.edge.bacnet.type.constructed.DateRange;
import io.raldenia.edge.bacnet.type.constructed.EventTransitionBits;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.SpecialEvent;
import io.raldenia.edge.bacnet.type.constructed.TimeValue;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.NotifyType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetNull;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BACnet Schedule object — simplified.
 *
 * <p>Holds a weekly schedule ({@code Weekly_Schedule[7]}) with a default value
 * ({@code Schedule_Default}), an optional {@code Effective_Period}, an
 * {@code Exception_Schedule} list, and a {@code List_Of_Object_Property_References} that is
 * commanded with the resolved Present_Value.
 *
 * <p>{@code Present_Value} is computed each read from the {@link Clock}: if the optional
 * {@code Effective_Period} is set and today is outside it, the schedule does not apply and
 * {@code Schedule_Default} is returned, as it is when {@code Out_Of_Service} is true; otherwise
 * the matching SpecialEvent (lowest priority number, matched via the optional {@link CalendarResolver})
 * overrides the weekly schedule for the current date/time, falling back to {@code Schedule_Default}.
 * The computed Present_Value is also commanded to {@code List_Of_Object_Property_References} via
 * the optional {@link CommandWriter} when one is registered.
 *
 * <p>Among matching exception-schedule entries, the lowest priority number wins.
 */
public final class ScheduleObject extends BacnetObject {

    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int DAYS_IN_WEEK = 7;
    /** Default Priority_For_Writing. */
    private static final long DEFAULT_PRIORITY = 16;

    private final Clock clock;

    private ApplicationValue scheduleDefault = ApplicationValue.of(BacnetNull.INSTANCE);
    private Optional<DateRange> effectivePeriod = Optional.empty();
    private final DailySchedule[] weeklySchedule = new DailySchedule[DAYS_IN_WEEK];
    private final List<SpecialEvent> exceptionSchedule = new ArrayList<>();
    private final List<ObjectPropertyReference> objectPropertyReferences = new ArrayList<>();

    private long priorityForWriting = DEFAULT_PRIORITY;
    private boolean outOfService = false;
    private long notificationClass = 0L;
    private boolean eventDetectionEnable = true;
    private boolean writeEveryScheduledAction = false;

    /**
     * AtomicReference makes a resolver or writer set from another thread visible to later
     * Present_Value reads.
     */
    private final AtomicReference<CalendarResolver> calendarResolver = new AtomicReference<>();
    private final AtomicReference<CommandWriter> commandWriter = new AtomicReference<>();

    /**
     * Hook used to command the resolved Present_Value onto each
     * {@code List_Of_Object_Property_References} target whenever the schedule's
     * Present_Value is computed.
     */
    @FunctionalInterface
    public interface CommandWriter {
        void write(List<ObjectPropertyReference> references, ApplicationValue value, long priority);
    }

    /**
     * Create a Schedule object.
     *
     * @param instanceNumber the instance number
     * @param objectName     the object's human-readable name
     * @param clock          the clock used to evaluate the effective period and exception dates/times
     */
    public ScheduleObject(final int instanceNumber, final String objectName, final Clock clock) {
        super(new ObjectIdentifier(ObjectType.SCHEDULE.number(), instanceNumber), objectName);
        this.clock = clock;
        // The same empty DailySchedule instance fills all seven slots, so every day starts with no
        // entries and resolves to Schedule_Default.
        Arrays.fill(weeklySchedule, new DailySchedule(List.of()));

        // Present_Value is registered through a method reference, so it is recomputed on each
        // read.
        registerPresentValue();
        registerProperty(PropertyIdentifier.SCHEDULE_DEFAULT, () -> scheduleDefault);
        registerProperty(PropertyIdentifier.EFFECTIVE_PERIOD, this::effectivePeriodOrNull);
        registerListProperty(PropertyIdentifier.WEEKLY_SCHEDULE, this::weeklyScheduleValues);
        registerListProperty(PropertyIdentifier.EXCEPTION_SCHEDULE, this::exceptionScheduleValues);
        // A copy is returned so encoding is not affected by later writes to the references.
        registerListProperty(PropertyIdentifier.LIST_OF_OBJECT_PROPERTY_REFERENCES,
                () -> new ArrayList<>(objectPropertyReferences));
        registerProperty(PropertyIdentifier.PRIORITY_FOR_WRITING, () -> new UnsignedInteger(priorityForWriting));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.EVENT_STATE, () -> EventState.NORMAL);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(outOfService));
        registerProperty(PropertyIdentifier.RELIABILITY, () -> Reliability.NO_FAULT_DETECTED);
        registerProperty(PropertyIdentifier.NOTIFICATION_CLASS, () -> new UnsignedInteger(notificationClass));
        registerProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE, () -> new BacnetBoolean(eventDetectionEnable));
        registerProperty(PropertyIdentifier.EVENT_ENABLE, () -> new EventTransitionBits(true, true, true));
        registerProperty(PropertyIdentifier.NOTIFY_TYPE, () -> NotifyType.ALARM);
        registerProperty(PropertyIdentifier.WRITE_EVERY_SCHEDULED_ACTION, () -> new BacnetBoolean(writeEveryScheduledAction));

        registerWritableProperty(PropertyIdentifier.SCHEDULE_DEFAULT, this::writeScheduleDefault);
        registerWritableProperty(PropertyIdentifier.EFFECTIVE_PERIOD, this::writeEffectivePeriod);
        registerWritableProperty(PropertyIdentifier.WEEKLY_SCHEDULE, this::writeWeeklySchedule);
        registerWritableProperty(PropertyIdentifier.EXCEPTION_SCHEDULE, this::writeExceptionSchedule);
        registerWritableProperty(PropertyIdentifier.LIST_OF_OBJECT_PROPERTY_REFERENCES,
                this::writeObjectPropertyReferences);
        registerWritableProperty(PropertyIdentifier.PRIORITY_FOR_WRITING, this::writePriorityForWriting);
        registerWritableProperty(PropertyIdentifier.OUT_OF_SERVICE, this::writeOutOfService);
        registerWritableProperty(PropertyIdentifier.NOTIFICATION_CLASS,
                valueBytes -> notificationClass = UnsignedInteger.decode(DecodeBuffer.wrap(valueBytes)).value());
        registerWritableProperty(PropertyIdentifier.EVENT_DETECTION_ENABLE,
                valueBytes -> eventDetectionEnable = BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value());
        registerWritableProperty(PropertyIdentifier.EVENT_ENABLE,
                valueBytes -> EventTransitionBits.decode(DecodeBuffer.wrap(valueBytes)));
        registerWritableProperty(PropertyIdentifier.WRITE_EVERY_SCHEDULED_ACTION,
                valueBytes -> writeEveryScheduledAction = BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value());
    }

    /**
     * Create a Schedule object using the system UTC clock.
     *
     * @param instanceNumber the instance number
     * @param objectName     the object's human-readable name
     */
    public ScheduleObject(final int instanceNumber, final String objectName) {
        // With a UTC clock, day boundaries, weekday and scheduled times are all evaluated in UTC.
        this(instanceNumber, objectName, Clock.systemUTC());
    }

    /**
     * Set the {@link TimeValue} entries for the given Day_Of_Week (1=Monday … 7=Sunday).
     *
     * @param dayOfWeek  the day of the week, 1 (Monday) through 7 (Sunday)
     * @param timeValues the time-value entries for that day
     */
    public void setWeeklyEntry(final int dayOfWeek, final List<TimeValue> timeValues) {
        // A dayOfWeek outside 1..7 throws ArrayIndexOutOfBoundsException. List.copyOf snapshots
        // the caller's list and rejects null elements.
        weeklySchedule[dayOfWeek - 1] = new DailySchedule(List.copyOf(timeValues));
    }

    /**
     * Add a {@link SpecialEvent} (holiday/exception) to the exception schedule.
     *
     * @param event the special event to add
     */
    public void addExceptionEntry(final SpecialEvent event) {
        exceptionSchedule.add(event);
    }

    /**
     * Set the optional {@code Effective_Period} date range, which gates whether the weekly
     * schedule applies. Passing {@code null} clears it (always in effect).
     *
     * @param period the date range within which the schedule applies, or {@code null}
     */
    public void setEffectivePeriod(final DateRange period) {
        this.effectivePeriod = Optional.ofNullable(period);
    }

    /**
     * Set the resolver passed to each SpecialEvent when matching it against today's date.
     *
     * @param calendarResolver the resolver, or {@code null}
     */
    public void setCalendarResolver(final CalendarResolver calendarResolver) {
        this.calendarResolver.set(calendarResolver);
    }

    /**
     * Set the hook used to command the resolved Present_Value onto each
     * {@code List_Of_Object_Property_References} target.
     *
     * @param commandWriter the command writer, or {@code null} to disable commanding
     */
    public void setCommandWriter(final CommandWriter commandWriter) {
        this.commandWriter.set(commandWriter);
    }

    /**
     * The computed Present_Value: Schedule_Default when the effective period does not cover
     * today (or when Out_Of_Service is true), otherwise the time-scheduled value from the exception
     * schedule (lowest priority number wins, resolved at the current date/time) or the
     * weekly schedule, falling back to Schedule_Default. The resolved value is also commanded to
     * the references when a CommandWriter is registered.
     *
     * @return the present value
     */
    public ApplicationValue presentValue() {
        final ApplicationValue value;
        // While out of service, reads return Schedule_Default and nothing is commanded to the
        // references.
        if (outOfService) {
            value = scheduleDefault;
        } else {
            // Every Present_Value read, including those through the registered property, commands
            // the targets, so reads have a side effect.
            value = computePresentValue();
            if (!outOfService) {
                commandTargets(value);
            }
        }
        return value;
    }

    private ApplicationValue computePresentValue() {
        final LocalDate today = LocalDate.now(clock);
        // Outside the effective period even matching exception events are ignored and only
        // Schedule_Default is returned.
        if (effectivePeriod.isPresent() && !effectivePeriod.get().matches(today)) {
            return scheduleDefault;
        }
        final LocalTime now = LocalTime.now(clock);
        // Exception schedule: highest priority (lowest number) wins at the current date/time.
        ApplicationValue exceptionValue = null;
        // MAX_VALUE as a starting point lets the first matching event with a value always win the
        // first comparison.
        long exceptionPriority = Long.MAX_VALUE;
        for (final SpecialEvent event : exceptionSchedule) {
            if (event.matches(today, calendarResolver.get())) {
                final ApplicationValue value = event.valueAt(now);
                // Events with no active entry at this time give null and are skipped, so a
                // lower-priority event can still apply. The comparison is strict, so on equal
                // priority the event listed first keeps the slot.
                if (value != null && event.eventPriority() < exceptionPriority) {
                    exceptionValue = value;
                    exceptionPriority = event.eventPriority();
                }
            }
        }
        if (exceptionValue != null) {
            return exceptionValue;
        }
        // DayOfWeek numbers Monday as 1 through Sunday as 7, so minus one gives the array slot.
        // This is the same numbering setWeeklyEntry uses.
        final int dayOfWeek = today.getDayOfWeek().getValue();
        final DailySchedule daySchedule = weeklySchedule[dayOfWeek - 1];
        final ApplicationValue weeklyValue = valueAt(daySchedule, now);
        if (weeklyValue != null) {
            return weeklyValue;
        }
        return scheduleDefault;
    }

    private void commandTargets(final ApplicationValue value) {
        final CommandWriter writer = commandWriter.get();
        if (writer != null && !objectPropertyReferences.isEmpty()) {
            // The writer receives a snapshot, so rewriting the references during or after the call
            // does not change what it sees.
            writer.write(List.copyOf(objectPropertyReferences), value, priorityForWriting);
        }
    }

    private void registerPresentValue() {
        registerProperty(PropertyIdentifier.PRESENT_VALUE, this::presentValue);
    }

    /**
     * Without a period, reads return BACnet Null instead of failing.
     */
    private Encodable effectivePeriodOrNull() {
        return effectivePeriod
                .<Encodable>map(dateRange -> dateRange)
                .orElse(BacnetNull.INSTANCE);
    }

    private List<Encodable> weeklyScheduleValues() {
        final List<Encodable> values = new ArrayList<>(DAYS_IN_WEEK);
        // The array order gives index 0 as Monday through index 6 as Sunday in the encoded list.
        for (final DailySchedule day : weeklySchedule) {
            values.add(day);
        }
        return values;
    }

    private List<Encodable> exceptionScheduleValues() {
        // A copy is returned so encoding is not affected by later changes to the schedule.
        return new ArrayList<>(exceptionSchedule);
    }

    private void writeScheduleDefault(final byte[] valueBytes) throws ServiceException {
        try {
            scheduleDefault = ApplicationValue.decode(DecodeBuffer.wrap(valueBytes));
        } catch (final BacnetParseException e) {
            // Every decode failure in these writers is reported as error class PROPERTY with code
            // OTHER, carrying the parser message.
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private void writeEffectivePeriod(final byte[] valueBytes) throws ServiceException {
        try {
            final DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
            if (buffer.hasRemaining()) {
                final Tag tag = buffer.peekTag();
                // An application-tagged NULL clears the effective period.
                if (tag.tagClass() == TagClass.APPLICATION
                        && tag.number() == 0 && tag.length() == 0) {
                    buffer.readTag();
                    effectivePeriod = Optional.empty();
                    return;
                }
            }
            effectivePeriod = Optional.of(DateRange.decode(buffer));
        } catch (final BacnetParseException e) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private void writeWeeklySchedule(final byte[] valueBytes) throws ServiceException {
        try {
            final List<DailySchedule> days = new ArrayList<>(DAYS_IN_WEEK);
            final DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
            while (buffer.hasRemaining()) {
                days.add(DailySchedule.decode(buffer));
            }
            // The count is checked before any slot is overwritten, so a short or long list leaves
            // the current schedule unchanged. This ServiceException is not caught by the catch
            // below.
            if (days.size() != DAYS_IN_WEEK) {
                throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER,
                        "Weekly_Schedule must contain exactly 7 DailySchedule values");
            }
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                weeklySchedule[i] = days.get(i);
            }
        } catch (final BacnetParseException e) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private void writeExceptionSchedule(final byte[] valueBytes) throws ServiceException {
        try {
            final List<SpecialEvent> events = new ArrayList<>();
            final DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
            while (buffer.hasRemaining()) {
                events.add(SpecialEvent.decode(buffer));
            }
            // Every event is decoded before the old list is cleared, so a parse failure keeps the
            // previous exception schedule.
            exceptionSchedule.clear();
            exceptionSchedule.addAll(events);
        } catch (final BacnetParseException e) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private void writeObjectPropertyReferences(final byte[] valueBytes) throws ServiceException {
        try {
            final List<ObjectPropertyReference> references = new ArrayList<>();
            final DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
            while (buffer.hasRemaining()) {
                references.add(ObjectPropertyReference.decode(buffer));
            }
            // Every reference is decoded before the old list is cleared, so a parse failure keeps
            // the previous references.
            objectPropertyReferences.clear();
            objectPropertyReferences.addAll(references);
        } catch (final BacnetParseException e) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private void writePriorityForWriting(final byte[] valueBytes) throws ServiceException {
        try {
            final long priority = UnsignedInteger.decode(DecodeBuffer.wrap(valueBytes)).value();
            if (priority < 1 || priority > DEFAULT_PRIORITY) {
                throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.VALUE_OUT_OF_RANGE,
                        "Priority_For_Writing must be in the range 1 to 16");
            }
            priorityForWriting = priority;
        } catch (final BacnetParseException e) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private void writeOutOfService(final byte[] valueBytes) throws ServiceException {
        try {
            outOfService = BacnetBoolean.decode(DecodeBuffer.wrap(valueBytes)).value();
        } catch (final BacnetParseException e) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.OTHER, e.getMessage());
        }
    }

    private static ApplicationValue valueAt(final DailySchedule daySchedule, final LocalTime now) {
        if (daySchedule == null) {
            return null;
        }
        TimeValue active = null;
        for (final TimeValue timeValue : daySchedule.timeValues()) {
            // The last entry in list order whose time is at or before now wins, so with entries
            // sorted by time this is the most recent one. For example, with 08:00=A and 17:00=B,
            // 12:00 gives A, 18:00 gives B and 07:00 gives null. Times with any unspecified field
            // are skipped because they cannot be turned into a LocalTime.
            if (timeValue.time().isFullySpecified() && !toLocalTime(timeValue.time()).isAfter(now)) {
                active = timeValue;
            }
        }
        // Null means nothing is active yet today; the caller then falls back to Schedule_Default.
        return active == null ? null : active.value();
    }

    private static LocalTime toLocalTime(final BacnetTime time) {
        // One hundredth of a second is 10,000,000 ns. For example, 45 hundredths gives 450,000,000
        // ns, which is 0.45 s.
        return LocalTime.of(time.hour(), time.minute(), time.second(), time.hundredths() * 10_000_000);
    }

    private BitString statusFlags() {
        // In_Alarm, Fault and Overridden are always false; Out_Of_Service follows the property.
        final boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
        flags[3] = outOfService;
        return new BitString(flags);
    }
}
