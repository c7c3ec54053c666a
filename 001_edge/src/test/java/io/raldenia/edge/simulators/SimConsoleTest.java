/*
 * Checks SimConsole's commands against a SimPoints holding one point, temp, whose ticked value is
 * 20 plus the tick argument, and captures the console output in memory. handle is called directly,
 * so no input is read. tick is called by hand to see whether a command lets the waveform move the
 * point.
 */
package io.raldenia.edge.simulators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class SimConsoleTest {

  private final SimPoints points = new SimPoints();
  /**
   * addCell returns the point's live value holder, which the tests read and set directly.
   */
  private final AtomicReference<Double> temp =
      points.addCell("temp", "Temperature", 20.0, Double::parseDouble, t -> 20.0 + t);
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final SimConsole console =
      new SimConsole(points, InputStream.nullInputStream(),
          new PrintStream(bytes, true, StandardCharsets.UTF_8), () -> {});

  private String run(String line) {
    // Clearing the buffer first leaves only this command's output.
    bytes.reset();
    console.handle(line);
    return bytes.toString(StandardCharsets.UTF_8);
  }

  @Test
  void setHoldsAPointAgainstTheWaveformUntilReleased() {
    assertTrue(run("set temp 23.5").contains("temp = 23.5"));
    // A tick would normally move temp above 20, but the hold keeps it at 23.5.
    points.tick();
    assertEquals(23.5, temp.get());
    assertTrue(run("list").contains("temp = 23.5  (Temperature)  [held]"));
    run("release temp");
    points.tick();
    // After release, the next tick recomputes temp from the waveform, so it lands above 20 and
    // away from 23.5.
    assertTrue(temp.get() > 20.0 && temp.get() != 23.5);
  }

  @Test
  void freezeStopsAnimationAndResumeReleasesHolds() {
    run("freeze");
    // While frozen, a tick leaves even a directly set value untouched.
    temp.set(1.0);
    points.tick();
    assertEquals(1.0, temp.get());
    run("set temp 5");
    // resume restarts the animation and also drops the hold set just before it.
    run("resume");
    points.tick();
    assertTrue(temp.get() > 20.0);
    assertTrue(!run("list").contains("[held]"));
  }

  @Test
  void unknownPointsAndBadValuesAreReportedNotThrown() {
    assertTrue(run("set nope 1").contains("error: unknown point 'nope'"));
    assertTrue(run("set temp warm").startsWith("error: "));
    assertTrue(run("bogus").contains("unknown command 'bogus'"));
  }
}
