/*
 * Contract for a registry of named health checks that reports each check's result and an overall
 * result.
 */
package io.raldenia.edge.bacnet.health;

import java.util.Map;

public interface BacnetHealth {

  void register(String name, HealthCheck check);

  void unregister(String name);

  Health overall();

  Map<String, Health> perCheck();
}
