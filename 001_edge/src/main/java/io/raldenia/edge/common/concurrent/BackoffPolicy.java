/*
 * Computes retry delays that grow geometrically from initialDelay, are capped at maxDelay and are
 * then spread randomly by plus or minus jitterFraction. The compact constructor rejects invalid
 * settings, so delayForAttempt can rely on them.
 */
package io.raldenia.edge.common.concurrent;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

public record BackoffPolicy(
        Duration initialDelay,
        Duration maxDelay,
        double multiplier,
        double jitterFraction) {

    public static final BackoffPolicy DEFAULT = new BackoffPolicy(
            Duration.ofSeconds(1),
            Duration.ofSeconds(30),
            2.0,
            0.2);

    public BackoffPolicy {
        if (initialDelay == null || initialDelay.isNegative() || initialDelay.isZero()) {
            throw new IllegalArgumentException("initialDelay must be positive: " + initialDelay);
        }
        if (maxDelay == null || maxDelay.compareTo(initialDelay) < 0) {
            throw new IllegalArgumentException("maxDelay must be >= initialDelay: " + maxDelay);
        }
        // NaN compares false with every operator, so it needs the explicit isNaN check to be
        // rejected.
        if (multiplier < 1.0 || Double.isNaN(multiplier)) {
            throw new IllegalArgumentException("multiplier must be >= 1.0: " + multiplier);
        }
        if (jitterFraction < 0.0 || jitterFraction > 1.0 || Double.isNaN(jitterFraction)) {
            throw new IllegalArgumentException("jitterFraction must be in [0,1]: " + jitterFraction);
        }
    }

    public Duration delayForAttempt(final int attempt) {
        if (attempt < 0) {
            throw new IllegalArgumentException("attempt must be non-negative: " + attempt);
        }
        // Attempt 0 yields initialDelay. With DEFAULT, attempt 3 gives 1000 * 2^3 = 8000 ms, and
        // attempt 5 gives 32000 ms, which the cap lowers to 30000 ms.
        final double scaled = initialDelay.toMillis() * Math.pow(multiplier, attempt);
        final long base = (long) Math.min(scaled, maxDelay.toMillis());
        if (jitterFraction == 0.0) {
            return Duration.ofMillis(base);
        }
        // nextDouble lies in [0,1), so the factor lies in [1 - jitterFraction, 1 +
        // jitterFraction). Jitter is applied after the cap, so with DEFAULT a 30000 ms base
        // becomes anything from 24000 ms to just under 36000 ms.
        final double jitter = 1.0 + (ThreadLocalRandom.current().nextDouble() * 2.0 - 1.0) * jitterFraction;
        return Duration.ofMillis((long) (base * jitter));
    }
}
