/*
 * Immutable record of one check's outcome: a status, a description, an optional error and the time
 * it was taken. Each factory fixes the status and leaves lastError empty, except unhealthy, which
 * wraps a possibly null error with Optional.ofNullable.
 */
package io.raldenia.edge.bacnet.health;

import java.time.Instant;
import java.util.Optional;

public record Health(
    HealthStatus status,
    String description,
    Optional<Throwable> lastError,
    Instant timestamp) {

  public static Health healthy(final String description, final Instant timestamp) {
    return new Health(HealthStatus.HEALTHY, description, Optional.empty(), timestamp);
  }

  public static Health unknown(final String description, final Instant timestamp) {
    return new Health(HealthStatus.UNKNOWN, description, Optional.empty(), timestamp);
  }

  public static Health degraded(final String description, final Instant timestamp) {
    return new Health(HealthStatus.DEGRADED, description, Optional.empty(), timestamp);
  }

  public static Health unhealthy(
      final String description,
      final Throwable lastError,
      final Instant timestamp) {
    return new Health(HealthStatus.UNHEALTHY, description,
        Optional.ofNullable(lastError), timestamp);
  }
}
