package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.Unsigned32;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;

/** Built-in logic for tracking elapsed active time since last reset. */
public final class ActiveTimeMixin {

  private final Clock clock;
  private long accumulatedActiveSeconds;
  /**
   * Non-null exactly while the value is ACTIVE; a running interval is added to
   * accumulatedActiveSeconds only when it ends.
   */
  private Instant lastActiveStart;
  private DateTime timeOfActiveTimeReset;

  public ActiveTimeMixin(final Clock clock) {
    this.clock = clock;
    this.accumulatedActiveSeconds = 0;
    this.lastActiveStart = null;
    this.timeOfActiveTimeReset = currentDateTime();
  }

  /**
   * Record a change in active state to keep track of active time.
   *
   * @param newValue the value that we need to record.
   */
  public void recordMonitoredValue(final BinaryPv newValue) {

    boolean nowActive = newValue == BinaryPv.ACTIVE;

    if (nowActive) {
      // Repeated ACTIVE reports keep the first start, so the interval is not restarted.
      if (lastActiveStart == null) {
        lastActiveStart = clock.instant();
      }
    } else if (lastActiveStart != null) {
      // getSeconds drops the fraction of each interval, e.g. 2.9 s active adds 2.
      accumulatedActiveSeconds +=
          Duration.between(lastActiveStart, clock.instant()).getSeconds();
      lastActiveStart = null;
    }
  }

  /**
   * elapsed_active_time - total active time since last reset.
   */
  public Unsigned32 elapsedActiveTime() {

    long total = accumulatedActiveSeconds;

    // Counts the interval still running without closing it.
    if (lastActiveStart != null) {
      total += Duration.between(lastActiveStart, clock.instant()).getSeconds();
    }

    return new Unsigned32(total);
  }

  /**
   * Reset the elapsed active time to the given value. When the requested
   * value is 0, also refresh time_of_active_time_reset to the current
   * wall-clock time.
   */
  public void resetElapsedActiveTime(final long seconds) {

    this.accumulatedActiveSeconds = seconds;

    if (lastActiveStart != null) {
      // Restart the running interval so time before the reset is not added on top of the new
      // value.
      lastActiveStart = clock.instant();
    }

    // Only a reset to zero moves the reset timestamp; presetting another value keeps the old one.
    if (seconds == 0L) {
      this.timeOfActiveTimeReset = currentDateTime();
    }
  }

  /**
   * time_of_active_time_reset - wall-clock time of last elapsed_active_time
   * reset. Initialized to object creation time.
   */
  public DateTime timeOfActiveTimeReset() {
    return timeOfActiveTimeReset;
  }

  private DateTime currentDateTime() {
    // Uses the clock's zone, so the stored date and time are local to it.
    ZonedDateTime now = ZonedDateTime.ofInstant(clock.instant(), clock.getZone());
    return new DateTime(
        BacnetDate.of(now.toLocalDate()),
        BacnetTime.of(now.toLocalTime()));
  }
}
