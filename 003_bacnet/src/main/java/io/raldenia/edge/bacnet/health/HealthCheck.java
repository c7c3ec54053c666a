/*
 * Single-method callback that produces a Health when polled, so it can be supplied as a lambda.
 */
package io.raldenia.edge.bacnet.health;

@FunctionalInterface
public interface HealthCheck {

  Health check();
}
