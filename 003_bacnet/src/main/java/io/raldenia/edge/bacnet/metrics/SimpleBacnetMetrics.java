/*
 * In-memory BacnetMetrics that caches one counter or gauge per name-and-tags key in concurrent
 * maps, so repeated lookups share the same instance. count and gaugeValue read the values back.
 * Counters use an AtomicLong. Gauges store a double's raw bits in an AtomicLong so that reads and
 * writes are atomic.
 */
package io.raldenia.edge.bacnet.metrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class SimpleBacnetMetrics implements BacnetMetrics {

  private final ConcurrentHashMap<String, CounterImpl> counters = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, GaugeImpl> gauges = new ConcurrentHashMap<>();

  @Override
  public Counter counter(final String name, final String... tags) {
    BacnetMetrics.validateTags(tags);
    // computeIfAbsent creates at most one CounterImpl per key, even when threads race on the first
    // lookup.
    return counters.computeIfAbsent(key(name, tags), k -> new CounterImpl());
  }

  @Override
  public Gauge gauge(final String name, final String... tags) {
    BacnetMetrics.validateTags(tags);
    return gauges.computeIfAbsent(key(name, tags), k -> new GaugeImpl());
  }

  /**
   * Reads skip tag validation. For a key that was never created they return 0 and do not create
   * the metric.
   */
  public long count(final String name, final String... tags) {
    final CounterImpl counter = counters.get(key(name, tags));
    return counter == null ? 0L : counter.value();
  }

  public double gaugeValue(final String name, final String... tags) {
    final GaugeImpl gauge = gauges.get(key(name, tags));
    return gauge == null ? 0.0 : gauge.value();
  }

  /**
   * Example: name reads with tags site,a gives the key reads|site|a. Tag order matters, so
   * site,a,x,b and x,b,site,a are separate metrics.
   */
  private static String key(final String name, final String[] tags) {
    if (tags.length == 0) {
      return name;
    }
    final StringBuilder sb = new StringBuilder(name);
    for (String tag : tags) {
      sb.append('|').append(tag);
    }
    return sb.toString();
  }

  private static final class CounterImpl implements Counter {

    private final AtomicLong value = new AtomicLong();

    @Override
    public void increment() {
      value.incrementAndGet();
    }

    @Override
    public void increment(final long amount) {
      value.addAndGet(amount);
    }

    long value() {
      return value.get();
    }
  }

  private static final class GaugeImpl implements Gauge {

    /**
     * Starts at raw bits 0, which decode to 0.0, so a gauge that was never set reads 0.0.
     */
    private final AtomicLong bits = new AtomicLong();

    @Override
    public void set(final double value) {
      bits.set(Double.doubleToRawLongBits(value));
    }

    double value() {
      return Double.longBitsToDouble(bits.get());
    }
  }
}
