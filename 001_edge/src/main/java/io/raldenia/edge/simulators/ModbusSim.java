/*
 * Runs a Modbus/TCP slave whose holding registers and coils live in one in-memory process image
 * seeded with fixed values at start. Each request first passes a unit-id filter built by
 * parseUnits. Accepted units are all answered by the same slave handler over that image, other
 * units get an exception PDU, and every exchange is logged through describeRequest and
 * describeResponse. The same image cells are registered as named sim points, so the REPL, the
 * optional animation ticker and network clients all read and write shared state. main parses
 * arguments, prints gateway setup hints and blocks until the REPL quits or the JVM shuts down.
 */
package io.raldenia.edge.simulators;

import io.raldenia.edge.modbus.Modbus;
import io.raldenia.edge.modbus.pdu.ModbusExceptionCode;
import io.raldenia.edge.modbus.pdu.ModbusPdu;
import io.raldenia.edge.modbus.slave.SimpleProcessImage;
import io.raldenia.edge.modbus.slave.TcpModbusSlaveServer;
import io.raldenia.edge.modbus.transport.ModbusRequestHandler;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pretend HVAC slave speaking Modbus/TCP: holding registers and coils in a single shared process
 * image served by the {@code edge-modbus} slave engine, plus a REPL to poke the simulated points.
 *
 * <p>{@code --units} picks which unit ids this process answers as (default '1'); every accepted
 * unit is served from the same image, and any other unit id gets a
 * Gateway-target-device-failed-to-respond exception.
 */
public final class ModbusSim implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ModbusSim.class);
    private static final Duration DEFAULT_INTERVAL = Duration.ofSeconds(5);

    private final TcpModbusSlaveServer server;
    private final SimPoints points;

    private ModbusSim(final TcpModbusSlaveServer server, final SimPoints points) {
        this.server = server;
        this.points = points;
    }

    public int port() {
        return server.port();
    }

    SimPoints points() {
        return points;
    }

    @Override
    public void close() {
        server.close();
        points.close();
    }

    public static ModbusSim start(final int port, final boolean animate) throws IOException {
        return start(port, animate, DEFAULT_INTERVAL);
    }

    public static ModbusSim start(final int port, final boolean animate,
                                  final Duration interval) throws IOException {
        // Callers that omit the filter get a sim that answers every unit id, unlike main, whose
        // --units default is '1'.
        return start(port, animate, interval, parseUnits("any"));
    }

    public static ModbusSim start(final int port, final boolean animate,
                                  final Duration interval, final IntPredicate units) throws IOException {
        SimpleProcessImage image = new SimpleProcessImage();
        // Seeds holding 0..9, holding 100..102 and coils 0 and 10..12 before the server starts, so
        // the first poll already sees values; temperatures are scaled x100, so 2150 means 21.50.
        image.writeHoldingRegisters(0, new int[]{2150, 2150, 450, 450, 0, 0, 0, 0, 1, 0});
        image.writeHoldingRegisters(100, new int[]{2200, 2200, 2100});
        image.writeCoil(0, true);
        image.writeCoils(10, new boolean[]{true, false, true});

        SimPoints points = new SimPoints();
        // Points are registered against the same image the handler serves, so the REPL and ticker
        // address the cells that network clients read.
        registerPoints(points, image);

        ModbusRequestHandler slave = Modbus.slave(image);
        TcpModbusSlaveServer server = Modbus.tcpSlave(port,
                (unitId, request) -> {
                    // A filtered unit gets exception code 0x0B with the function code's high bit
                    // set, so a read-holding request (0x03) is answered with function 0x83.
                    if (!units.test(unitId)) {
                        LOG.info("RX {} <- unit {} -> not simulated (0x0B)",
                                describeRequest(request), unitId);
                        // exception response: function code with the high bit set
                        return new ModbusPdu(request.plainFunctionCode() | 0x80,
                                new byte[]{(byte) ModbusExceptionCode.GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND.code()});
                    }
                    // One handler serves every accepted unit from the same image, so a value
                    // written through unit 1 is also read back through unit 2.
                    ModbusPdu response = slave.handle(unitId, request);
                    LOG.info("RX {} <- unit {} -> {}",
                            describeRequest(request), unitId, describeResponse(response));
                    return response;
                });

        // Without animate, values change only through writes from clients or the REPL.
        if (animate) {
            points.startTicker(interval);
        }
        return new ModbusSim(server, points);
    }

    /** One-liner for the probe log: function + addressed point + span length from the request header. */
    static String describeRequest(final ModbusPdu request) {
        int fc = request.functionCode();
        byte[] d = request.data();
        // Fewer than four data bytes cannot carry both an address and a count, so such requests
        // fall through to the generic form.
        if (d.length >= 4) {
            // The first two data bytes are the big-endian start address. For FC 0x03 with data 00
            // 64 00 03 this yields 'read-holding 100+3'.
            int addr = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
            int value = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);   // read count or write value, per FC
            switch (fc) {
                case 0x01: return "read-coils " + addr + "+" + value;
                case 0x02: return "read-discrete-inputs " + addr + "+" + value;
                case 0x03: return "read-holding " + addr + "+" + value;
                case 0x04: return "read-input " + addr + "+" + value;
                // FC 0x05 encodes on as 0xFF00, and any other value is reported as off.
                case 0x05: return "write-coil " + addr + "=" + (value == 0xFF00 ? "on" : "off");
                case 0x06: return "write-holding " + addr + "=" + value;
                case 0x0F: return "write-coils " + addr + "+" + value;
                case 0x10: return "write-holdings " + addr + "+" + value;
                case 0x17: return "read-write-holdings " + addr + "+" + value;
                default: break;
            }
        }
        // Unknown function codes and short PDUs report the code in hex and the data length, for
        // example 'fc-0x2b (5B)'.
        return "fc-0x" + Integer.toHexString(fc) + " (" + d.length + "B)";
    }

    private static String describeResponse(final ModbusPdu response) {
        // A null response from the handler is logged as no-reply rather than failing.
        if (response == null) {
            return "no-reply";
        }
        if (response.isException()) {
            // Shows the first data byte, which is the exception code, or '?' when the exception
            // PDU carries no data.
            return "exception " + (response.data().length > 0 ? response.data()[0] : "?");
        }
        return "ok (" + response.data().length + "B)";
    }

    /**
     * Parses a {@code --units} spec — {@code "any"} (answer every unit id) or comma-separated
     * ids/ranges within the Modbus/TCP range (e.g. {@code "1"}, {@code "1,2,5"}, {@code "1-3,10"}).
     * Rejects empty entries, ids outside 1-247 and inverted ranges.
     */
    static IntPredicate parseUnits(final String spec) {
        // Null is treated the same as 'any'.
        if (spec == null || spec.trim().equalsIgnoreCase("any")) {
            return unit -> true;
        }
        // A set drops duplicates, so '1,1-2' yields {1,2} and '1-3,10' yields {1,2,3,10}.
        Set<Integer> units = new TreeSet<>();
        for (String token : spec.split(",")) {
            String t = token.trim();
            if (t.isEmpty()) {
                throw badUnits(spec);
            }
            // The first dash splits a range, so a leading dash as in '-3' leaves an empty lower
            // bound, which unitId rejects.
            int dash = t.indexOf('-');
            if (dash < 0) {
                units.add(unitId(spec, t));
            } else {
                int lo = unitId(spec, t.substring(0, dash));
                int hi = unitId(spec, t.substring(dash + 1));
                if (lo > hi) {
                    throw badUnits(spec);
                }
                for (int id = lo; id <= hi; id++) {
                    units.add(id);
                }
            }
        }
        // The returned predicate checks membership in the fixed set built above.
        return units::contains;
    }

    /**
     * The gateway-side slave-range string matching {@link #parseUnits}: a spec collapses to its
     * {@code min-max} bounds ({@code "1-1"} for a single id, {@code --units 1,2} -> {@code "1-2"}),
     * and {@code any} becomes the whole-bus range.
     */
    private static String slaveRangeHint(final String spec) {
        if (spec == null || spec.trim().equalsIgnoreCase("any")) {
            return "1-247 (this sim answers every unit)";
        }
        // Only the smallest and largest numbers are kept, so '1,2,5' gives '1-5' and '7' gives
        // '7-7'. main evaluates parseUnits on the same spec before this runs, so an invalid spec
        // throws there first.
        TreeSet<Integer> bounds = new TreeSet<>();
        for (String token : spec.split(",")) {
            String t = token.trim();
            int dash = t.indexOf('-');
            if (dash < 0) {
                bounds.add(Integer.parseInt(t));
            } else {
                bounds.add(Integer.parseInt(t.substring(0, dash)));
                bounds.add(Integer.parseInt(t.substring(dash + 1)));
            }
        }
        int lo = bounds.first();
        int hi = bounds.last();
        return lo == hi ? lo + "-" + lo : lo + "-" + hi;
    }

    private static int unitId(final String spec, final String token) {
        int id;
        try {
            // Trimming here lets range halves with spaces, as in ' 1 - 2', parse.
            id = Integer.parseInt(token.trim());
        } catch (NumberFormatException e) {
            throw badUnits(spec);
        }
        // Only ids 1..247 are accepted; 0 and anything from 248 up are rejected.
        if (id < 1 || id > 247) {
            throw badUnits(spec);
        }
        return id;
    }

    private static IllegalArgumentException badUnits(final String spec) {
        return new IllegalArgumentException("Invalid --units spec '" + spec
                + "' - expected 'any' or comma-separated unit ids/ranges in 1-247"
                + " (e.g. '1', '1,2,5', '1-3,10')");
    }

    public static void main(final String[] args) throws Exception {
        SimArgs parsed = SimArgs.parse(args);
        // --tcp takes priority over --port, and 1502 is used when neither is given.
        int port = parsed.getInt("tcp", parsed.getInt("port", 1502));
        Duration interval = Duration.ofMillis(parsed.getInt("interval-ms",
                (int) DEFAULT_INTERVAL.toMillis()));
        // From the command line the sim answers only unit 1 unless --units says otherwise.
        String unitsSpec = parsed.get("units", "1");
        // parseUnits is evaluated as an argument before start runs, so an invalid --units spec
        // throws before any server is opened.
        ModbusSim sim = start(port, !parsed.flag("no-animate"), interval, parseUnits(unitsSpec));
        LOG.info("Modbus/TCP slave listening on 0.0.0.0:{} (simulated units: {})", sim.port(),
                unitsSpec.trim().equalsIgnoreCase("any") ? "any - the image is unit-agnostic" : unitsSpec);
        LOG.info("  holding 0..1   : zone temp x100 (animating)");
        LOG.info("  holding 2      : humidity x10 (animating)");
        LOG.info("  holding 100..2 : setpoints x100 (writable)");
        LOG.info("  coils 0,10..12 : fan/valve digital states (writable)");
        SimHints.gatewaySetup("Modbus/TCP",
                List.of("Endpoint           " + SimHints.lanIpsOr("<this host>"),
                        "Port               " + sim.port() + " (this sim's --tcp)",
                        "Connection type    TCP",
                        "Slave range        " + slaveRangeHint(unitsSpec),
                        "Probe address      0",
                        // the sim logs every request it answers, so probes show up as RX lines
                        "Watch              'RX read-holding' lines = gateway probes arriving"));
        SimConsole console = null;
        CountDownLatch quit = new CountDownLatch(1);
        // With --no-repl only the shutdown hook counts the latch down, so the process waits for a
        // termination signal.
        if (!parsed.flag("no-repl")) {
            console = SimConsole.standard(sim.points(), quit::countDown);
            console.start();
        }
        // Copied into an effectively final local so the shutdown-hook lambda can capture it.
        SimConsole running = console;
        // The hook closes the console and the sim and then releases the latch, so main also
        // returns after a signal.
        Runtime.getRuntime().addShutdownHook(
                Thread.ofVirtual().name("modbus-sim-shutdown").unstarted(() -> {
                    if (running != null) {
                        running.close();
                    }
                    sim.close();
                    quit.countDown();
                }));
        // Blocks the main thread until the REPL's quit callback or the shutdown hook counts the
        // latch down.
        quit.await();
    }

    /**
     * Exposes holding 0-9 and 100-102 and coils 0 and 10-12 as sim points; only holding 0-2
     * animate, the rest just absorb writes.
     */
    private static void registerPoints(final SimPoints points, final SimpleProcessImage image) {
        for (int addr = 0; addr <= 1; addr++) {
            // Copies the loop variable so each lambda captures its own register address.
            int register = addr;
            // The animation function yields 1850..2450 around 2150, which equals the seeded value
            // when t is 0 because the sine term vanishes.
            points.addBacked("holding:" + addr, "zone temp x100",
                    () -> image.readHoldingRegisters(register, 1)[0],
                    Integer::parseInt,
                    v -> image.writeHoldingRegister(register, v),
                    t -> (int) Math.round((21.5 + 3.0 * Math.sin(t / 60.0)) * 100));
        }
        // The animation function yields 400..600; when t is 0 the cosine term gives 600.
        points.addBacked("holding:2", "humidity x10",
                () -> image.readHoldingRegisters(2, 1)[0],
                Integer::parseInt,
                v -> image.writeHoldingRegister(2, v),
                t -> (int) Math.round((50.0 + 10.0 * Math.cos(t / 90.0)) * 10));
        for (int addr = 3; addr <= 9; addr++) {
            registerHolding(points, image, addr, "misc");
        }
        for (int addr = 100; addr <= 102; addr++) {
            registerHolding(points, image, addr, "setpoint x100");
        }
        registerCoil(points, image, 0, "fan state");
        for (int addr = 10; addr <= 12; addr++) {
            registerCoil(points, image, addr, "valve state");
        }
    }

    private static void registerHolding(final SimPoints points, final SimpleProcessImage image,
                                        final int addr, final String label) {
        // A writable point with no animation function, whose reads and writes go straight to the
        // image cell.
        points.addBacked("holding:" + addr, label,
                () -> image.readHoldingRegisters(addr, 1)[0], Integer::parseInt,
                v -> image.writeHoldingRegister(addr, v));
    }

    private static void registerCoil(final SimPoints points, final SimpleProcessImage image,
                                     final int addr, final String label) {
        // Same shape as registerHolding but for a single coil, under the 'coil:' name prefix.
        points.addBacked("coil:" + addr, label,
                () -> image.readCoils(addr, 1)[0], SimPoints::parseBool,
                v -> image.writeCoil(addr, v));
    }
}
