/*
 * Write-only gauge that holds the last value set, as a double.
 */
package io.raldenia.edge.bacnet.metrics;

public interface Gauge {

  void set(double value);
}
