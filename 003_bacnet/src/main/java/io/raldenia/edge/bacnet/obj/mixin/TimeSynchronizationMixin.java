package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.Recipient;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Maintains the {@code Time_Synchronization_Recipients} and
 * {@code UTC_Time_Synchronization_Recipients} lists and a periodic fire. The mixin owns the
 * scheduled task: callers register their recipients and the desired {@code Time_Synchronization_Interval}
 * / {@code Align_Intervals} / {@code Interval_Offset}, and the mixin issues
 * {@code TimeSynchronization} / {@code UTCTimeSynchronization} requests at the configured cadence
 * via the supplied {@link ScheduledExecutorService}.
 *
 * <p>The actual outbound dispatch is delegated to a {@link TimeSyncSender}.
 */
public final class TimeSynchronizationMixin {

    /** Callback that actually unicasts a {@code TimeSynchronization} (or UTC) request to one recipient. */
    @FunctionalInterface
    public interface TimeSyncSender {
        void send(Recipient recipient, DateTime dateTime, boolean utc);
    }

    private final Clock clock;
    private final ScheduledExecutorService scheduler;
    private final TimeSyncSender sender;

    private List<Recipient> timeSynchronizationRecipients;
    private List<Recipient> utcTimeSynchronizationRecipients;
    private int timeSynchronizationInterval;
    private boolean alignIntervals;
    private int intervalOffset;

    private ScheduledFuture<?> timeSyncTask;

    public TimeSynchronizationMixin(
            final List<Recipient> timeSynchronizationRecipients,
            final List<Recipient> utcTimeSynchronizationRecipients,
            final int timeSynchronizationInterval,
            final boolean alignIntervals,
            final int intervalOffset,
            final Clock clock,
            final ScheduledExecutorService scheduler,
            final TimeSyncSender sender) {
        // The lists are copied, so later changes to the caller's lists do not alter who receives
        // requests.
        this.timeSynchronizationRecipients = List.copyOf(timeSynchronizationRecipients);
        this.utcTimeSynchronizationRecipients = List.copyOf(utcTimeSynchronizationRecipients);
        this.timeSynchronizationInterval = timeSynchronizationInterval;
        this.alignIntervals = alignIntervals;
        this.intervalOffset = intervalOffset;
        this.clock = clock;
        this.scheduler = scheduler;
        this.sender = sender;
    }

    /** Replace the recipient lists and interval settings; reschedules the periodic task. */
    public synchronized void update(
            final List<Recipient> timeRecipients,
            final List<Recipient> utcRecipients,
            final int interval,
            final boolean align,
            final int offset) {
        this.timeSynchronizationRecipients = List.copyOf(timeRecipients);
        this.utcTimeSynchronizationRecipients = List.copyOf(utcRecipients);
        this.timeSynchronizationInterval = interval;
        this.alignIntervals = align;
        this.intervalOffset = offset;
        reschedule();
    }

    /**
     * Recompute and (re)schedule the periodic synchronization task. Cancels any prior task. If
     * {@code timeSynchronizationInterval <= 0} the task is disabled.
     */
    public synchronized void reschedule() {
        if (timeSyncTask != null) {
            // cancel(false) lets a send that is already running finish; it is not interrupted.
            timeSyncTask.cancel(false);
            timeSyncTask = null;
        }
        // Zero or negative disables sending. Any earlier task has already been cancelled above.
        if (timeSynchronizationInterval <= 0) {
            return;
        }
        // Converts minutes to milliseconds in long arithmetic, for example 60 minutes to
        // 3,600,000.
        final long period = (long) timeSynchronizationInterval * 60L * 1000L;
        long initialDelay = period;
        int offsetToUse = 0;
        if (alignIntervals) {
            final long now = clock.millis();
            // A whole number of days aligns to the next midnight of the epoch-millis clock, which
            // is UTC midnight. For example, at 10:15 UTC a 1440-minute interval gives a delay of
            // 13h45m.
            if (period % TimeUnit.DAYS.toMillis(1) == 0) {
                initialDelay = TimeUnit.DAYS.toMillis(1) - now % TimeUnit.DAYS.toMillis(1);
            } else if (period % TimeUnit.HOURS.toMillis(1) == 0) {
                // A whole number of hours aligns to the next top of the hour. Other periods keep
                // the unaligned delay.
                initialDelay = TimeUnit.HOURS.toMillis(1) - now % TimeUnit.HOURS.toMillis(1);
            }
            // The offset is in minutes and is reduced modulo the period. For example, interval 60
            // with offset 65 gives 300,000 ms.
            offsetToUse = intervalOffset * 60 * 1000 % (int) period;
        }

        initialDelay += offsetToUse;
        // Keeps the first fire within one period. Unaligned, period % period is 0, so the first
        // send is immediate; aligned exactly on a boundary also gives 0.
        initialDelay %= period;

        timeSyncTask = scheduler.scheduleAtFixedRate(this::send, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    /** Cancel any active synchronization task. */
    public synchronized void terminate() {
        if (timeSyncTask != null) {
            timeSyncTask.cancel(false);
            timeSyncTask = null;
        }
    }

    /**
     * Synchronized so that update cannot swap the lists partway through a round. Local-time
     * recipients are sent first, then UTC recipients.
     */
    private synchronized void send() {
        final DateTime now = currentDateTime();
        for (final Recipient recipient : timeSynchronizationRecipients) {
            try {
                sender.send(recipient, now, false);
            } catch (final RuntimeException e) {
                // A failure for one recipient must not stop the others or later rounds.
            }
        }
        final DateTime utcNow = currentUtcDateTime();
        for (final Recipient recipient : utcTimeSynchronizationRecipients) {
            try {
                sender.send(recipient, utcNow, true);
            } catch (final RuntimeException e) {
                // A failure for one recipient must not stop the others or later rounds.
            }
        }
    }

    private DateTime currentDateTime() {
        // The local date and time use the clock's zone, taken from a single reading.
        final ZonedDateTime local = ZonedDateTime.now(clock);
        final LocalDate date = local.toLocalDate();
        final LocalTime time = local.toLocalTime();
        return new DateTime(BacnetDate.of(date), BacnetTime.of(time));
    }

    private DateTime currentUtcDateTime() {
        // A single instant gives both the UTC date and time.
        final ZonedDateTime utc = ZonedDateTime.ofInstant(clock.instant(), ZoneOffset.UTC);
        return new DateTime(BacnetDate.of(utc.toLocalDate()), BacnetTime.of(utc.toLocalTime()));
    }
}
