/*
 * Drives the Modbus TCP simulator over a real loopback socket with hand-built MBAP frames. It
 * checks the animated register values, that writes from clients and from SimConsole land in one
 * shared point image, and the exception replies for bad units, functions, addresses and values.
 * Each test starts a ModbusSim on port 0 and reads its bound port back through port(). The call
 * helper gives each request a fresh transaction id and verifies the echoed header before returning
 * the reply PDU, which word then reads as big-endian registers.
 */
package io.raldenia.edge.simulators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class ModbusSimTest {

  /**
   * Counter for MBAP transaction ids; JUnit creates a new instance for each test method, so ids
   * restart at 1 in every test.
   */
  private int transactionId;

  /** Sends one MBAP frame and returns the reply PDU (function code first), checking the echo. */
  private byte[] call(Socket socket, int unit, int... pdu) throws IOException {
    // Only the low 16 bits go on the wire. Frame bytes 2 and 3 (protocol id) and byte 4 (length
    // high byte) stay zero, so a PDU may be at most 254 bytes.
    int tx = ++transactionId;
    byte[] frame = new byte[7 + pdu.length];
    frame[0] = (byte) (tx >> 8);
    frame[1] = (byte) tx;
    frame[5] = (byte) (pdu.length + 1);
    frame[6] = (byte) unit;
    for (int i = 0; i < pdu.length; i++) {
      frame[7 + i] = (byte) pdu[i];
    }
    socket.getOutputStream().write(frame);
    DataInputStream in = new DataInputStream(socket.getInputStream());
    byte[] header = in.readNBytes(7);
    // The reply must echo the transaction id and carry protocol id 0.
    assertArrayEquals(new byte[] {frame[0], frame[1], 0, 0}, Arrays.copyOf(header, 4));
    assertEquals(unit, header[6] & 0xFF);
    // The MBAP length counts the unit byte plus the PDU, so one less is read. For example, a
    // three-register read reply has length 9: unit, function code, byte count and six data bytes.
    return in.readNBytes(((header[4] & 0xFF) << 8 | header[5] & 0xFF) - 1);
  }

  private static byte[] bytes(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      out[i] = (byte) values[i];
    }
    return out;
  }

  /**
   * Index counts from the first data word, after the function code and byte count, so index 2
   * reads PDU bytes 6 and 7.
   */
  private static int word(byte[] pdu, int index) {
    return (pdu[2 + 2 * index] & 0xFF) << 8 | pdu[3 + 2 * index] & 0xFF;
  }

  @Test
  void holdingRegistersZeroToTwoCarryTheAnimatedValues() throws Exception {
    try (ModbusSim sim = ModbusSim.start(0, true, Duration.ofMillis(20), ModbusSim.parseUnits("1"));
        Socket socket = new Socket("127.0.0.1", sim.port())) {
      byte[] reply;
      // Polls until register 2 moves off its starting value, so the range checks below see ticked
      // values rather than the initial image.
      do {
        reply = call(socket, 1, 0x03, 0, 0, 0, 3);
        assertEquals(0x03, reply[0]);
        assertEquals(6, reply[1]);
      } while (word(reply, 2) == 450);   // the seed, until the first tick
      for (int i = 0; i < 2; i++) {
        assertTrue(word(reply, i) >= 1850 && word(reply, i) <= 2450, "temp " + word(reply, i));
      }
      assertTrue(word(reply, 2) >= 400 && word(reply, 2) <= 600, "humidity " + word(reply, 2));
    }
  }

  @Test
  void writesAreReadBackAndSharedWithTheConsole() throws Exception {
    try (ModbusSim sim = ModbusSim.start(0, false, Duration.ofSeconds(5), ModbusSim.parseUnits("1"));
        Socket socket = new Socket("127.0.0.1", sim.port())) {
      // FC06 echoes its request. Register 100 gets 0x08FC, which is 2300, as the console list
      // below confirms.
      assertArrayEquals(bytes(0x06, 0, 100, 0x08, 0xFC), call(socket, 1, 0x06, 0, 100, 0x08, 0xFC));
      // FC16 writes 0x0960 (2400) and 0x09C4 (2500) to registers 101 and 102; the reply echoes
      // only the start address and count.
      assertArrayEquals(bytes(0x10, 0, 101, 0, 2),
          call(socket, 1, 0x10, 0, 101, 0, 2, 4, 0x09, 0x60, 0x09, 0xC4));
      // FC15 with the single data byte 0b100 sets coil 12 and clears coils 10 and 11, because bit
      // 0 maps to the start address.
      assertArrayEquals(bytes(0x0F, 0, 10, 0, 3), call(socket, 1, 0x0F, 0, 10, 0, 3, 1, 0b100));
      // FC05 with 0xFF00 switches coil 11 on, so the coil read below returns 0b110.
      assertArrayEquals(bytes(0x05, 0, 11, 0xFF, 0), call(socket, 1, 0x05, 0, 11, 0xFF, 0));
      assertArrayEquals(bytes(0x03, 6, 0x08, 0xFC, 0x09, 0x60, 0x09, 0xC4),
          call(socket, 1, 0x03, 0, 100, 0, 3));
      assertArrayEquals(bytes(0x01, 1, 0b110), call(socket, 1, 0x01, 0, 10, 0, 3));

      // A console built on sim.points() must show the values the socket wrote, and its set must
      // reach the next Modbus read.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      SimConsole console = new SimConsole(sim.points(), InputStream.nullInputStream(),
          new PrintStream(out, true, StandardCharsets.UTF_8), () -> {});
      console.handle("list");
      String list = out.toString(StandardCharsets.UTF_8);
      assertTrue(list.contains("holding:100 = 2300") && list.contains("holding:102 = 2500")
          && list.contains("coil:10 = false") && list.contains("coil:12 = true"), list);
      console.handle("set holding:100 2350");
      // 0x092E is 2350, the value the console just set.
      assertArrayEquals(bytes(0x03, 2, 0x09, 0x2E), call(socket, 1, 0x03, 0, 100, 0, 1));
    }
  }

  @Test
  void otherUnitsUnknownFunctionsAndAddressesPastTheImageGetExceptions() throws Exception {
    try (ModbusSim sim = ModbusSim.start(0, false, Duration.ofSeconds(5), ModbusSim.parseUnits("1"));
        Socket socket = new Socket("127.0.0.1", sim.port())) {
      // Unit 2 is outside the set served by parseUnits("1"), so the reply is exception 0x0B with
      // the function code's high bit set (0x83).
      assertArrayEquals(bytes(0x83, 0x0B), call(socket, 2, 0x03, 0, 0, 0, 1));
      // Function 0x2B is not served, so the reply is illegal function, 0x01.
      assertArrayEquals(bytes(0xAB, 0x01), call(socket, 1, 0x2B, 0x0E, 1, 0));
      // A start of 0xFFFF with a count of 2 runs past the register image, so the reply is illegal
      // data address, 0x02.
      assertArrayEquals(bytes(0x83, 0x02), call(socket, 1, 0x03, 0xFF, 0xFF, 0, 2));
    }
  }

  @Test
  void engineChecksValuesAndServesInputTablesAndReadWriteToSeveralClients() throws Exception {
    // "any" accepts every unit id, which is why units 7 and 9 get normal replies below.
    try (ModbusSim sim = ModbusSim.start(0, false, Duration.ofSeconds(5), ModbusSim.parseUnits("any"));
        Socket first = new Socket("127.0.0.1", sim.port());
        Socket second = new Socket("127.0.0.1", sim.port())) {
      // FC17 writes holding 102 before reading 101..102
      assertArrayEquals(bytes(0x17, 4, 0x08, 0x98, 0x09, 0x99),
          call(first, 7, 0x17, 0, 101, 0, 2, 0, 102, 0, 1, 2, 0x09, 0x99));
      // The second connection reads the value the first one wrote, so both clients share one
      // image.
      assertArrayEquals(bytes(0x03, 2, 0x09, 0x99), call(second, 9, 0x03, 0, 102, 0, 1));
      assertArrayEquals(bytes(0x02, 1, 0), call(second, 1, 0x02, 0, 0, 0, 8));
      assertArrayEquals(bytes(0x04, 2, 0, 0), call(first, 1, 0x04, 0, 0, 0, 1));
      // A request for 126 registers is refused as an illegal data value (0x03) rather than an
      // address error.
      assertArrayEquals(bytes(0x83, 0x03), call(first, 1, 0x03, 0, 0, 0, 126));
      // 0x1234 is neither on (0xFF00) nor off (0x0000), so the write is refused with 0x03.
      assertArrayEquals(bytes(0x85, 0x03), call(first, 1, 0x05, 0, 0, 0x12, 0x34));
      // A byte count of 2 does not match the four bytes that two registers need, giving 0x03.
      assertArrayEquals(bytes(0x90, 0x03), call(first, 1, 0x10, 0, 0, 0, 2, 2, 0, 1));
      // A coil write starting at 0xFFFF for two coils runs past the image, giving 0x02.
      assertArrayEquals(bytes(0x8F, 0x02), call(first, 1, 0x0F, 0xFF, 0xFF, 0, 2, 1, 3));
      // An FC06 PDU that lacks its value word gets 0x03.
      assertArrayEquals(bytes(0x86, 0x03), call(first, 1, 0x06, 0, 1));
    }
  }
}
