/*
 * Write-only counter that adds either one or a given amount.
 */
package io.raldenia.edge.bacnet.metrics;

public interface Counter {

  void increment();

  void increment(long amount);
}
