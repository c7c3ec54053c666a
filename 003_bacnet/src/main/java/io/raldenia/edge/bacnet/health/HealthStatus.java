/*
 * Status levels, each with an explicit severity from HEALTHY 0 to UNHEALTHY 3; the composite uses
 * the severity to pick the worst status.
 */
package io.raldenia.edge.bacnet.health;

public enum HealthStatus {
  HEALTHY(0),
  UNKNOWN(1),
  DEGRADED(2),
  UNHEALTHY(3);

  private final int severity;

  HealthStatus(final int severity) {
    this.severity = severity;
  }

  public int severity() {
    return severity;
  }
}
