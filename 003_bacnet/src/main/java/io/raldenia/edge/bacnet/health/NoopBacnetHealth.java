/*
 * BacnetHealth that ignores registrations, always reports HEALTHY with the description no-op, and
 * returns an empty per-check map. A shared instance is exposed through a static accessor.
 */
package io.raldenia.edge.bacnet.health;

import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;

public final class NoopBacnetHealth implements BacnetHealth {

  private static final BacnetHealth INSTANCE = new NoopBacnetHealth();

  public static BacnetHealth instance() {
    return INSTANCE;
  }

  @Override
  public void register(final String name, final HealthCheck check) {
    // no-op
  }

  @Override
  public void unregister(final String name) {
    // no-op
  }

  @Override
  public Health overall() {
    // The timestamp is read fresh from the system UTC clock on every call.
    return Health.healthy("no-op", Instant.now(Clock.systemUTC()));
  }

  @Override
  public Map<String, Health> perCheck() {
    return Collections.emptyMap();
  }
}
