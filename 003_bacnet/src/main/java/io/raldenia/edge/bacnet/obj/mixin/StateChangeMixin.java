package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.ZonedDateTime;

/** Built-in logic for counting present-value changes since the last count reset. */
public final class StateChangeMixin {

  private final Clock clock;
  private long changeOfStateCount;
  /** Time of the last real change; object creation time until the first one. */
  private DateTime changeOfStateTime;
  private DateTime timeOfStateCountReset;

  public StateChangeMixin(final Clock clock) {
    this.clock = clock;
    this.changeOfStateCount = 0;
    this.changeOfStateTime = currentDateTime();
    this.timeOfStateCountReset = this.changeOfStateTime;
  }

  /**
   * Record a present-value write; only a change of state is counted and stamped.
   *
   * @param oldValue the value before the write
   * @param newValue the value written
   */
  public void recordPresentValueChange(final BinaryPv oldValue, final BinaryPv newValue) {
    if (oldValue != newValue) {
      changeOfStateCount++;
      changeOfStateTime = currentDateTime();
    }
  }

  /** change_of_state_time - wall-clock time of the last change of state. */
  public DateTime changeOfStateTime() {
    return changeOfStateTime;
  }

  /** change_of_state_count - changes of state since the last reset. */
  public UnsignedInteger changeOfStateCount() {
    return new UnsignedInteger(changeOfStateCount);
  }

  /**
   * Set the change-of-state count. When the requested value is 0, also refresh
   * time_of_state_count_reset to the current wall-clock time.
   */
  public void setChangeOfStateCount(final long count) {
    this.changeOfStateCount = count;
    if (count == 0L) {
      this.timeOfStateCountReset = currentDateTime();
    }
  }

  /**
   * time_of_state_count_reset - wall-clock time of the last count reset. Initialized to object
   * creation time.
   */
  public DateTime timeOfStateCountReset() {
    return timeOfStateCountReset;
  }

  private DateTime currentDateTime() {
    ZonedDateTime now = ZonedDateTime.ofInstant(clock.instant(), clock.getZone());
    return new DateTime(
        BacnetDate.of(now.toLocalDate()),
        BacnetTime.of(now.toLocalTime()));
  }
}
