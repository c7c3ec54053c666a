package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectPropertyReference;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * The {@code averaging} object: it samples one property of one object and
 * maintains running statistics over a window of {@code Window_Samples}
 * samples.
 *
 * <p>Sampling is driven by calling {@link #sample()}; each call reads the
 * referenced property through the {@link #setObjectResolver resolver} and
 * folds the value into the window. The statistics
 * ({@code Minimum_Value}, {@code Average_Value}, {@code Variance_Value},
 * {@code Maximum_Value} and their timestamps) are exposed as the object's
 * calculated properties. A sample that cannot be read is counted as attempted
 * but not valid ({@code Attempted_Samples} vs {@code Valid_Samples}).</p>
 *
 * <p>Writing {@code Object_Property_Reference}, {@code Window_Interval} or
 * {@code Window_Samples} resets the accumulation and clears the attempted and
 * valid sample counts. A write of {@code Attempted_Samples} to zero is
 * permitted and also clears the statistics; any other value is rejected.</p>
 *
 * <p>{@code Minimum_Value}, {@code Maximum_Value} and {@code Variance_Value}
 * are always present.</p>
 */
public final class AveragingObject extends BacnetObject {

    private final Deque<Float> buffer = new ArrayDeque<>();
    private final Clock clock;

    private volatile DeviceObjectPropertyReference objectPropertyReference;
    private volatile long windowInterval;
    private volatile long windowSamples;

    private volatile Function<ObjectIdentifier, BacnetObject> objectResolver;

    private volatile float minimumValue;
    private volatile DateTime minimumValueTimestamp;
    private volatile float averageValue;
    private volatile float varianceValue;
    private volatile float maximumValue;
    private volatile DateTime maximumValueTimestamp;

    private final AtomicLong attemptedSamples = new AtomicLong();
    private final AtomicLong validSamples = new AtomicLong();

    /**
     * Creates the object monitoring {@code objectPropertyReference} over a
     * window of {@code windowInterval} that holds {@code windowSamples}
     * samples, the statistics starting cleared as at initialisation.
     */
    public AveragingObject(final int instanceNumber, final String objectName,
            final DeviceObjectPropertyReference objectPropertyReference, final long windowInterval,
            final long windowSamples, final Clock clock) {
        super(new ObjectIdentifier(ObjectType.AVERAGING.number(), instanceNumber), objectName);
        // Constructor arguments below 1 raise IllegalArgumentException, whereas out-of-range
        // property writes raise PARAMETER_OUT_OF_RANGE.
        if (windowInterval < 1) {
            throw new IllegalArgumentException("windowInterval must be greater than zero");
        }
        if (windowSamples < 1) {
            throw new IllegalArgumentException("windowSamples must be greater than zero");
        }
        this.objectPropertyReference = objectPropertyReference;
        this.windowInterval = windowInterval;
        this.windowSamples = windowSamples;
        this.clock = clock;
        // Sets the initial statistics and timestamps before any getter below can be read.
        reset();

        registerProperty(PropertyIdentifier.OBJECT_PROPERTY_REFERENCE, () -> this.objectPropertyReference);
        registerProperty(PropertyIdentifier.WINDOW_INTERVAL, () -> new UnsignedInteger(this.windowInterval));
        registerProperty(PropertyIdentifier.WINDOW_SAMPLES, () -> new UnsignedInteger(this.windowSamples));
        registerProperty(PropertyIdentifier.MINIMUM_VALUE, () -> new Real(minimumValue));
        registerProperty(PropertyIdentifier.MINIMUM_VALUE_TIMESTAMP, () -> minimumValueTimestamp);
        registerProperty(PropertyIdentifier.AVERAGE_VALUE, () -> new Real(averageValue));
        registerProperty(PropertyIdentifier.VARIANCE_VALUE, () -> new Real(varianceValue));
        registerProperty(PropertyIdentifier.MAXIMUM_VALUE, () -> new Real(maximumValue));
        registerProperty(PropertyIdentifier.MAXIMUM_VALUE_TIMESTAMP, () -> maximumValueTimestamp);
        registerProperty(PropertyIdentifier.ATTEMPTED_SAMPLES, () -> new UnsignedInteger(attemptedSamples.get()));
        registerProperty(PropertyIdentifier.VALID_SAMPLES, () -> new UnsignedInteger(validSamples.get()));

        registerWritableProperty(PropertyIdentifier.OBJECT_PROPERTY_REFERENCE, bytes -> {
            // A new reference makes the accumulated window meaningless, so everything restarts.
            this.objectPropertyReference = decodeSingleValue(bytes, DeviceObjectPropertyReference::decode);
            reset();
        });
        registerWritableProperty(PropertyIdentifier.WINDOW_INTERVAL,
                bytes -> setWindowInterval(decodeSingleValue(bytes, UnsignedInteger::decode).value()));
        registerWritableProperty(PropertyIdentifier.WINDOW_SAMPLES,
                bytes -> setWindowSamples(decodeSingleValue(bytes, UnsignedInteger::decode).value()));
        registerWritableProperty(PropertyIdentifier.ATTEMPTED_SAMPLES,
                bytes -> writeAttemptedSamples(decodeSingleValue(bytes, UnsignedInteger::decode).value()));
    }

    /** Supplies the resolver used to find the monitored object. */
    public void setObjectResolver(final Function<ObjectIdentifier, BacnetObject> objectResolver) {
        this.objectResolver = objectResolver;
    }

    /**
     * Takes one sample: reads the referenced property and folds the value into
     * the window.
     */
    public synchronized void sample() {
        // Counted before any early return, so a missing resolver, an unresolved target or an
        // unreadable value still raises Attempted_Samples while Valid_Samples stays unchanged.
        attemptedSamples.incrementAndGet();
        if (objectResolver == null) {
            return;
        }
        final BacnetObject target = objectResolver.apply(objectPropertyReference.objectIdentifier());
        if (target == null) {
            return;
        }
        float value;
        try {
            final byte[] encoded = target.readProperty(objectPropertyReference.propertyIdentifier(), Optional.empty());
            value = Real.decode(new DecodeBuffer(encoded)).value();
        } catch (final RuntimeException e) {
            return;
        }
        validSamples.incrementAndGet();
        buffer.addLast(value);
        // Drops the oldest values so that only the newest windowSamples remain; for example, with
        // windowSamples 3 and samples 1, 2, 3, 4 the window holds 2, 3, 4.
        while (buffer.size() > windowSamples) {
            buffer.removeFirst();
        }
        recompute(value);
    }

    /**
     * Recalculates the window statistics after one sample.
     *
     * @param latest the value just taken; the minimum and maximum track it
     *               since the last reset, not only over the current window.
     */
    private void recompute(final float latest) {
        final DateTime now = currentDateTime();
        // The minimum starts at positive infinity, so the first valid sample after a reset always
        // sets it and its timestamp. The maximum works the same way with negative infinity.
        if (latest < minimumValue) {
            minimumValue = latest;
            minimumValueTimestamp = now;
        }
        if (latest > maximumValue) {
            maximumValue = latest;
            maximumValueTimestamp = now;
        }

        // Summed in double to limit rounding before the result is narrowed to float.
        double sum = 0;
        for (final float v : buffer) {
            sum += v;
        }
        // Here the buffer always holds at least the sample just added, because windowSamples is at
        // least 1.
        final double mean = buffer.isEmpty() ? Double.NaN : sum / buffer.size();
        averageValue = (float) mean;

        double sq = 0;
        for (final float v : buffer) {
            // Population variance, dividing by n rather than n - 1; for example, for 1, 2, 3 the
            // mean is 2, the squared deviations sum to 2, and the variance is about 0.667.
            sq += (v - mean) * (v - mean);
        }
        varianceValue = buffer.isEmpty() ? Float.NaN : (float) (sq / buffer.size());
    }

    /** Clears the buffer, statistics, timestamps and attempted/valid counts. */
    private synchronized void reset() {
        buffer.clear();
        // Until the first valid sample, the average and variance read as NaN and both timestamps
        // read as the wildcard date-time.
        minimumValue = Float.POSITIVE_INFINITY;
        minimumValueTimestamp = wildcardDateTime();
        averageValue = Float.NaN;
        varianceValue = Float.NaN;
        maximumValue = Float.NEGATIVE_INFINITY;
        maximumValueTimestamp = wildcardDateTime();
        // The counts are cleared on every reset path, so writes to the reference, interval or
        // sample count also restart them.
        attemptedSamples.set(0);
        validSamples.set(0);
    }

    private void setWindowInterval(final long value) throws ServiceException {
        // A rejected value leaves the interval and all statistics unchanged.
        if (value < 1) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.PARAMETER_OUT_OF_RANGE,
                    "Window_Interval must be greater than zero");
        }
        windowInterval = value;
        reset();
    }

    private void setWindowSamples(final long value) throws ServiceException {
        if (value < 1) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.PARAMETER_OUT_OF_RANGE,
                    "Window_Samples must be greater than zero");
        }
        windowSamples = value;
        reset();
    }

    private void writeAttemptedSamples(final long value) throws ServiceException {
        // Only zero is accepted; any other value leaves the counts and statistics untouched.
        if (value != 0) {
            throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.PARAMETER_OUT_OF_RANGE,
                    "Attempted_Samples may only be written with 0 to reset");
        }
        reset();
    }

    private DateTime currentDateTime() {
        // Timestamps use the clock's own zone, so a fixed Clock yields deterministic values.
        final LocalDateTime now = clock.instant().atZone(clock.getZone()).toLocalDateTime();
        return new DateTime(BacnetDate.of(now.toLocalDate()), BacnetTime.of(now.toLocalTime()));
    }

    private static DateTime wildcardDateTime() {
        return new DateTime(new BacnetDate(0xFF, 0xFF, 0xFF, 0xFF), new BacnetTime(0xFF, 0xFF, 0xFF, 0xFF));
    }
}
