/*
 * Factory contract for counters and gauges, each identified by a name plus alternating key/value
 * tags. The no-tag defaults pass an empty array, so implementations never receive null from them.
 */
package io.raldenia.edge.bacnet.metrics;

public interface BacnetMetrics {

  Counter counter(String name, String... tags);

  Gauge gauge(String name, String... tags);

  default Counter counter(final String name) {
    return counter(name, new String[0]);
  }

  default Gauge gauge(final String name) {
    return gauge(name, new String[0]);
  }

  static void validateTags(final String... tags) {
    if (tags == null) {
      throw new IllegalArgumentException("tags varargs must not be null");
    }
    // Checks for an odd length using the low bit. Example: three tags (key, value, key) have bit 1
    // set and are rejected.
    if ((tags.length & 1) == 1) {
      throw new IllegalArgumentException("tags must be supplied as alternating key/value pairs");
    }
    for (String tag : tags) {
      if (tag == null) {
        throw new IllegalArgumentException("tag keys and values must not be null");
      }
    }
  }
}
