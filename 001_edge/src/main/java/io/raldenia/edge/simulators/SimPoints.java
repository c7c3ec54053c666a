package io.raldenia.edge.simulators;

import io.raldenia.edge.common.concurrent.EdgeExecutors;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The shared model a simulator exposes to the operator console: a set of named points that animate
 * automatically unless someone has taken control of them.
 *
 * <p>Point kinds:
 *
 * <ul>
 *   <li><b>Cell</b> - a plain value held in an {@link AtomicReference}, animated by a waveform;
 *   <li><b>Backed</b> - reads/writes an existing object through a reader and writer, optionally
 *       animated by a waveform;
 *   <li><b>Operator-only</b> - a backed point with no animation.
 * </ul>
 *
 * A console {@code set} <em>holds</em> a point: the animator stops driving it until the operator
 * {@code release}s it or issues {@code resume}. {@code freeze} pauses the animation mid-waveform.
 *
 * <p>Points are keyed by id and kept in id order; {@link #describe()} shows current values.
 */
final class SimPoints implements AutoCloseable {

  /**
   * The skip-list map keeps ids sorted and lets the ticker iterate while the console reads or adds
   * points, with no locking. Adding a duplicate id replaces the earlier point.
   */
  private final Map<String, Point> points = new ConcurrentSkipListMap<>();
  /**
   * Waveform time counts from construction, not from startTicker.
   */
  private final long startedNanos = System.nanoTime();

  private volatile boolean frozen;
  private volatile ScheduledExecutorService ticker;

  /** One addressable point. A point without a parser is read-only. */
  static final class Point {
    private final String id;
    private final String label;
    private final Supplier<Object> reader;
    private final Function<String, Object> parser;
    private final Consumer<Object> writer;
    /** {@code null} for points that do not animate. */
    private final DoubleFunction<Object> wave;
    /**
     * Volatile because the console thread writes it and the ticker thread reads it.
     */
    private volatile boolean held;

    private Point(
        final String id,
        final String label,
        final Supplier<Object> reader,
        final Function<String, Object> parser,
        final Consumer<Object> writer,
        final DoubleFunction<Object> wave) {
      this.id = id;
      this.label = label;
      this.reader = reader;
      this.parser = parser;
      this.writer = writer;
      this.wave = wave;
    }

    String id() {
      return id;
    }

    Object value() {
      return reader.get();
    }

    boolean held() {
      return held;
    }

    boolean writable() {
      return parser != null;
    }

    private String describe() {
      final StringBuilder line =
          new StringBuilder()
              .append(id)
              .append(" = ")
              .append(reader.get())
              .append("  (")
              .append(label)
              .append(')');
      if (held) {
        line.append("  [held]");
      }
      if (!writable()) {
        line.append("  [read-only]");
      }
      return line.toString();
    }
  }

  /** A read-write point backed by a fresh {@link AtomicReference}, which is returned. */
  <T> AtomicReference<T> addCell(
      final String id,
      final String label,
      final T initial,
      final Function<String, T> parser,
      final DoubleFunction<T> wave) {
    final AtomicReference<T> cell = new AtomicReference<>(initial);
    add(id, label, cell::get, parser, cell::set, wave);
    return cell;
  }

  <T> void addBacked(
      final String id,
      final String label,
      final Supplier<T> reader,
      final Function<String, T> parser,
      final Consumer<T> writer,
      final DoubleFunction<T> wave) {
    add(id, label, reader, parser, writer, wave);
  }

  /** An operator-only point: backed, never animated. */
  <T> void addBacked(
      final String id,
      final String label,
      final Supplier<T> reader,
      final Function<String, T> parser,
      final Consumer<T> writer) {
    add(id, label, reader, parser, writer, null);
  }

  @SuppressWarnings("unchecked")
  private <T> void add(
      final String id,
      final String label,
      final Supplier<T> reader,
      final Function<String, T> parser,
      final Consumer<T> writer,
      final DoubleFunction<T> wave) {
    // The wrappers erase T to Object. The unchecked cast in the writer holds only because every
    // value written comes from this same point's parser or wave, and both produce T. A null parser
    // or wave stays null.
    points.put(
        id,
        new Point(
            id,
            label,
            () -> reader.get(),
            parser == null ? null : raw -> parser.apply(raw),
            value -> writer.accept((T) value),
            wave == null ? null : t -> wave.apply(t)));
  }

  /** Animate the waveforms every {@code interval} until {@link #close()}. */
  void startTicker(final Duration interval) {
    // Only the first call starts a scheduler. Because close() does not clear the field, a later
    // call after close() does nothing.
    if (ticker != null) {
      return;
    }
    final ScheduledExecutorService created = EdgeExecutors.newDaemonScheduler("sim-values");
    // With a fixed delay, a slow tick pushes back the next one instead of overlapping it. An
    // interval under 1 ms truncates to 0 millis, and scheduleWithFixedDelay rejects a zero delay.
    created.scheduleWithFixedDelay(
        this::tick, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
    ticker = created;
  }

  /** One animation tick: writes each unheld animated point from its waveform. */
  void tick() {
    // Time keeps running while frozen, so after resume the waveforms jump to where they would be
    // now. For example, a 20 s freeze skips 20 s of the curve.
    if (frozen) {
      return;
    }
    // Converts nanoseconds to seconds, e.g. 30_000_000_000 ns gives 30.0.
    final double elapsedSeconds = (System.nanoTime() - startedNanos) / 1_000_000_000.0;
    for (final Point point : points.values()) {
      if (point.wave != null) {
        synchronized (point) {
          if (!point.held) {
            point.writer.accept(point.wave.apply(elapsedSeconds));
          }
        }
      }
    }
  }

  /** Set a point from the console; holds it against the animator. Returns the applied value. */
  Object set(final String id, final String raw) {
    final Point point = require(id);
    if (point.parser == null) {
      throw new IllegalArgumentException(id + " is read-only");
    }
    // Parsing happens first, so a bad value throws before the point is written or held.
    final Object value = point.parser.apply(raw);
    synchronized (point) {
      point.writer.accept(value);
      point.held = true;
    }
    return value;
  }

  /** Return a held point to its waveform. */
  void release(final String id) {
    // Releasing an unknown id throws. Releasing a point that is not held changes nothing.
    require(id).held = false;
  }

  void freeze() {
    frozen = true;
  }

  /** Resume animation and release every hold. */
  void resume() {
    // This also clears holds on operator-only points, where the hold only affects the [held] tag
    // in describe().
    frozen = false;
    for (final Point point : points.values()) {
      point.held = false;
    }
  }

  boolean frozen() {
    return frozen;
  }

  boolean has(final String id) {
    return points.containsKey(id);
  }

  /** Raw value of a point, or {@code null} when absent. */
  Object get(final String id) {
    final Point point = points.get(id);
    return point == null ? null : point.value();
  }

  Point point(final String id) {
    return points.get(id);
  }

  /** Every point, in id order. */
  Collection<Point> all() {
    // A live view of the map, so it reflects points added or replaced afterwards.
    return points.values();
  }

  /** One human line per point, in id order. */
  List<String> describe() {
    final List<String> lines = new ArrayList<>(points.size());
    for (final Point point : points.values()) {
      lines.add(point.describe());
    }
    return lines;
  }

  /** {@code on}/{@code off} (and the usual synonyms), case-insensitive. */
  static Boolean parseBool(final String raw) {
    return switch (raw.toLowerCase(Locale.ROOT)) {
      case "on", "1", "true", "yes" -> Boolean.TRUE;
      case "off", "0", "false", "no" -> Boolean.FALSE;
      default -> throw new IllegalArgumentException("'" + raw + "' is not a boolean (on|off)");
    };
  }

  private Point require(final String id) {
    final Point point = points.get(id);
    if (point == null) {
      throw new IllegalArgumentException("unknown point '" + id + "' - 'list' shows valid ids");
    }
    return point;
  }

  @Override
  public void close() {
    // Reads the volatile field once, so the null check and the shutdown act on the same scheduler.
    final ScheduledExecutorService running = ticker;
    if (running != null) {
      running.shutdownNow();
    }
  }
}
