/*
 * Sets the SLF4J MDC correlation id for the current thread and returns a Scope. Closing the Scope
 * restores the previous value, or removes the key if none was set. Use it in try-with-resources so
 * that nested scopes unwind in reverse order.
 */
package io.raldenia.edge.bacnet.logging;

import java.util.Objects;

import org.slf4j.MDC;

public final class BacnetMdc {

  public static final String CORRELATION_ID_KEY = "correlationId";

  private BacnetMdc() {
  }

  public static Scope withCorrelation(final String correlationId) {
    Objects.requireNonNull(correlationId, "correlationId");
    final String previous = MDC.get(CORRELATION_ID_KEY);
    MDC.put(CORRELATION_ID_KEY, correlationId);
    return new Scope(CORRELATION_ID_KEY, previous);
  }

  public static String correlationId() {
    return MDC.get(CORRELATION_ID_KEY);
  }

  public static final class Scope implements AutoCloseable {

    private final String key;
    private final String previous;

    private Scope(final String key, final String previous) {
      this.key = key;
      this.previous = previous;
    }

    @Override
    public void close() {
      // A null previous value means the key was absent, so it is removed rather than set to null.
      if (previous == null) {
        MDC.remove(key);
      } else {
        MDC.put(key, previous);
      }
    }
  }
}
