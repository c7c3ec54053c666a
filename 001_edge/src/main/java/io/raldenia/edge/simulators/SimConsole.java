package io.raldenia.edge.simulators;

import io.raldenia.edge.common.concurrent.EdgeExecutors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator console for a running simulator. Binds the shared {@link SimPoints} values to a simple
 * line protocol read from an input stream so live values can be steered by hand:
 *
 * <pre>
 *   set &lt;id&gt; &lt;value&gt;   pin a point (holds - the waveform stops driving it)
 *   release &lt;id&gt;       hand the point back to its waveform
 *   freeze             pause every waveform (values hold until resume)
 *   list               show all points and current values
 *   resume             resume waveforms and release every hold
 * </pre>
 */
final class SimConsole implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(SimConsole.class);
  private static final String PROMPT = "sim> ";

  /** A simulator-specific console command: invoked with the parsed tokens. */
  @FunctionalInterface
  interface Command {
    void run(String[] args, PrintStream out);
  }

  private final SimPoints points;
  private final InputStream in;
  private final PrintStream out;
  private final Runnable onQuit;
  private final Map<String, Command> extraCommands;
  private final List<String> extraHelp;

  /**
   * Volatile because quit and close() clear it from other threads while the loop thread reads it.
   */
  private volatile boolean running = true;
  private ExecutorService executor;

  SimConsole(
      final SimPoints points, final InputStream in, final PrintStream out, final Runnable onQuit) {
    this(points, in, out, onQuit, Map.of(), List.of());
  }

  /** {@code extraCommands}/{@code extraHelp} let a simulator expose domain controls. */
  SimConsole(
      final SimPoints points,
      final InputStream in,
      final PrintStream out,
      final Runnable onQuit,
      final Map<String, Command> extraCommands,
      final List<String> extraHelp) {
    this.points = points;
    this.in = in;
    this.out = out;
    this.onQuit = onQuit;
    this.extraCommands = extraCommands;
    this.extraHelp = extraHelp;
  }

  static SimConsole standard(final SimPoints points, final Runnable onQuit) {
    return new SimConsole(points, System.in, System.out, onQuit);
  }

  /** Start the console loop on a virtual thread. */
  void start() {
    executor = EdgeExecutors.newVirtualThreadPerTaskExecutor("sim-console");
    executor.submit(this::loop);
  }

  private void loop() {
    out.println("Interactive console ready - 'help' lists commands");
    prompt();
    final BufferedReader reader =
        new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    try {
      String line;
      // The loop ends on quit, on end of input (readLine returns null), or when the flag was
      // cleared before the next read.
      while (running && (line = reader.readLine()) != null) {
        handle(line.trim());
        // After quit no prompt is printed, so the output ends on "stopping".
        if (running) {
          prompt();
        }
      }
    } catch (IOException e) {
      LOG.debug("Console input closed: {}", e.getMessage());
    }
  }

  /** Execute one command line; empty lines and {@code #} comments are ignored. */
  void handle(final String line) {
    if (line.isEmpty() || line.startsWith("#")) {
      return;
    }
    // The line arrives trimmed and non-empty, so tokens[0] is always a real word and never empty.
    final String[] tokens = line.split("\\s+");
    try {
      switch (tokens[0].toLowerCase(Locale.ROOT)) {
        case "help", "?" -> help();
        case "list", "ls" -> points.describe().forEach(out::println);
        case "set" -> set(tokens);
        case "release" -> release(tokens);
        case "freeze" -> {
          points.freeze();
          out.println("animation frozen - values hold until 'resume'");
        }
        case "resume" -> {
          points.resume();
          out.println("animation resumed - all holds released");
        }
        case "quit", "exit" -> {
          running = false;
          out.println("stopping");
          // Runs on the console thread after the flag is cleared, so the loop exits as soon as
          // this returns.
          onQuit.run();
        }
        default -> {
          // Lookup uses the lower-cased name, so extra commands must be registered under
          // lower-case keys to be reachable. The handler gets every token, with the command name
          // at index 0.
          final Command extra = extraCommands.get(tokens[0].toLowerCase(Locale.ROOT));
          if (extra != null) {
            extra.run(tokens, out);
          } else {
            out.println("unknown command '" + tokens[0] + "' - 'help' lists commands");
          }
        }
      }
    } catch (IllegalArgumentException e) {
      out.println("error: " + e.getMessage());
    }
  }

  private void set(final String[] tokens) {
    if (tokens.length < 3) {
      out.println("usage: set <point> <value>");
      return;
    }
    // Only the third token is used, so a value cannot contain spaces and extra tokens are ignored.
    final Object applied = points.set(tokens[1], tokens[2]);
    out.println(
        tokens[1] + " = " + applied + "  [held - 'release " + tokens[1] + "' or 'resume' to re-animate]");
  }

  private void release(final String[] tokens) {
    if (tokens.length < 2) {
      out.println("usage: release <point>");
      return;
    }
    points.release(tokens[1]);
    out.println(tokens[1] + " released to its waveform");
  }

  private void help() {
    out.println(
        """
            commands:
              list              show every point and its current value
              set <id> <value>  pin a point (marks it held)
              release <id>      return a held point to its waveform
              freeze            pause all waveforms
              resume            resume waveforms, release all holds
              quit              stop the simulator""");
    extraHelp.forEach(out::println);
  }

  private void prompt() {
    out.print(PROMPT);
    out.flush();
  }

  @Override
  public void close() {
    running = false;
    if (executor != null) {
      // Interrupts the console thread. If start() was never called, only the flag is cleared.
      executor.shutdownNow();
    }
  }
}
