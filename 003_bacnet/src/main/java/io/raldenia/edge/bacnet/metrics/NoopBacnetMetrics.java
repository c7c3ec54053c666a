/*
 * BacnetMetrics that still validates tags, so misuse fails the same way it would elsewhere. It
 * returns counters and gauges that discard every update.
 */
package io.raldenia.edge.bacnet.metrics;

public final class NoopBacnetMetrics implements BacnetMetrics {

  private static final BacnetMetrics INSTANCE = new NoopBacnetMetrics();

  public static BacnetMetrics instance() {
    return INSTANCE;
  }

  @Override
  public Counter counter(final String name, final String... tags) {
    BacnetMetrics.validateTags(tags);
    // Creates a new object on each call. Nothing is cached or recorded, so there is no value to
    // read back.
    return new NoopCounter();
  }

  @Override
  public Gauge gauge(final String name, final String... tags) {
    BacnetMetrics.validateTags(tags);
    return new NoopGauge();
  }

  private static final class NoopCounter implements Counter {

    @Override
    public void increment() {
      // no-op
    }

    @Override
    public void increment(final long amount) {
      // no-op
    }
  }

  private static final class NoopGauge implements Gauge {

    @Override
    public void set(final double value) {
      // no-op
    }
  }
}
