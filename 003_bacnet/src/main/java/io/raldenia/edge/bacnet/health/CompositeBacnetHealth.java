/*
 * Keeps named HealthCheck instances in a concurrent map and runs every one of them on each query.
 * perCheck calls each check and records a thrown RuntimeException as an UNHEALTHY entry. overall
 * folds that snapshot into the most severe status plus a joined description. Timestamps come from
 * the injected Clock, so tests can fix the time.
 */
package io.raldenia.edge.bacnet.health;

import java.time.Clock;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class CompositeBacnetHealth implements BacnetHealth {

  private final Clock clock;
  /**
   * Registering an existing name replaces the earlier check. Iteration order is unspecified, so
   * the joined descriptions have no fixed order.
   */
  private final ConcurrentHashMap<String, HealthCheck> checks = new ConcurrentHashMap<>();

  public CompositeBacnetHealth() {
    this(Clock.systemUTC());
  }

  public CompositeBacnetHealth(final Clock clock) {
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  @Override
  public void register(final String name, final HealthCheck check) {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(check, "check");
    checks.put(name, check);
  }

  @Override
  public void unregister(final String name) {
    checks.remove(name);
  }

  @Override
  public Health overall() {
    final Map<String, Health> snapshot = perCheck();
    // With no checks registered the result is HEALTHY, not UNKNOWN.
    if (snapshot.isEmpty()) {
      return Health.healthy("no checks registered", clock.instant());
    }
    HealthStatus worst = HealthStatus.HEALTHY;
    final StringBuilder descriptions = new StringBuilder();
    for (Map.Entry<String, Health> entry : snapshot.entrySet()) {
      final Health health = entry.getValue();
      // Strict comparison of severities. Example: HEALTHY, UNKNOWN and DEGRADED give DEGRADED,
      // because 2 beats 1 and 0.
      if (health.status().severity() > worst.severity()) {
        worst = health.status();
      }
      if (descriptions.length() > 0) {
        descriptions.append("; ");
      }
      // Each part reads name=description, and parts are separated by a semicolon and a space.
      descriptions.append(entry.getKey()).append("=").append(health.description());
    }
    if (worst == HealthStatus.HEALTHY) {
      return Health.healthy(descriptions.toString(), clock.instant());
    }
    // A non-healthy overall result carries no lastError, even when a single failing check supplied
    // one.
    return new Health(worst, descriptions.toString(), Optional.empty(), clock.instant());
  }

  @Override
  public Map<String, Health> perCheck() {
    if (checks.isEmpty()) {
      return Collections.emptyMap();
    }
    // ConcurrentHashMap rejects null values. A check that returns null therefore makes the put
    // throw NullPointerException, and the catch below records that check as unhealthy.
    final Map<String, Health> snapshot = new ConcurrentHashMap<>();
    for (Map.Entry<String, HealthCheck> entry : checks.entrySet()) {
      try {
        snapshot.put(entry.getKey(), entry.getValue().check());
      } catch (RuntimeException e) {
        snapshot.put(entry.getKey(),
            Health.unhealthy("check threw: " + e.getMessage(), e, clock.instant()));
      }
    }
    return Collections.unmodifiableMap(snapshot);
  }
}
