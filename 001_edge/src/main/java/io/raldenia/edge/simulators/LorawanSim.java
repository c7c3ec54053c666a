package io.raldenia.edge.simulators;

import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.lorawan.mac.MType;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LoRaWAN fleet simulator — talks either as a Semtech UDP packet forwarder
 * ({@code gateway}) or as a Basics Station ({@code station}) over a
 * {@link LorawanSimLink}, with one or many simulated end-devices.
 *
 * <pre>
 * # Semtech UDP: 20 OTAA sensors
 * LorawanSim gateway --target 127.0.0.1:1700 --sensors 20 --unique-keys --keys-out keys.csv
 *
 * # Basics Station: 5 ABP sensors
 * LorawanSim station --lns ws://127.0.0.1:3001 --sensors 5 --abp
 * </pre>
 *
 * <p>Join loops run on virtual threads; periodic uplinks are driven by a
 * daemon scheduler.
 *
 * <p>At startup the command prints the gateway identity banner and the effective
 * configuration; pass {@code --keys-out keys.csv} to dump the
 * {@code DevEUI / AppKey} registry.
 *
 * <p>Fleet behaviour:
 * <ul>
 *   <li>OTAA joins are single-flight: only one Join-Request is pending at a
 *       time, and a JoinAccept goes to that sensor first, then to the
 *       most recent other joiner. ABP sensors skip joining entirely.</li>
 *   <li>Uplinks are staggered across the interval so a large fleet
 *       does not fire in one burst.</li>
 * </ul>
 */
public final class LorawanSim implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(LorawanSim.class);

    private final LorawanSimConfig config;
    private final LorawanSimLink link;
    private final SimPoints points;
    private final List<LorawanSimSensor> sensors;
    /** Joined sensors keyed by DevAddr. */
    private final Map<Long, LorawanSimSensor> byDevAddr = new ConcurrentHashMap<>();
    /** The single sensor currently waiting for a JoinAccept. */
    private final AtomicReference<LorawanSimSensor> joinOwner = new AtomicReference<>();
    /** Data downlinks matched to a sensor. */
    private final BlockingQueue<LorawanDownlink> receivedDownlinks = new LinkedBlockingQueue<>();
    private final AtomicBoolean running = new AtomicBoolean(true);

    /** Virtual threads running the per-sensor join loops ({@link #joinLoop}). */
    private final ExecutorService workers;

    /** Daemon scheduler for the periodic uplinks. */
    private final ScheduledExecutorService scheduler;

    public LorawanSim(final LorawanSimConfig config, final LorawanSimLink link,
                      final SimPoints points) {
        this.config = config;
        this.link = link;
        this.points = points;
        this.sensors = buildFleet(config, points);
        for (LorawanSimSensor s : sensors) {
            if (s.joined()) {
                // DevAddr is an int; the mask keys the map by its unsigned 32-bit value, so
                // 0x80000001 becomes 2147483649L rather than a negative key. rejoin and
                // adoptSession use the same mask, so their keys match.
                byDevAddr.put(s.devAddr() & 0xffff_ffffL, s);
            }
        }
        this.workers = EdgeExecutors.newVirtualThreadPerTaskExecutor("lorawan-sim-join");
        this.scheduler = EdgeExecutors.newDaemonScheduler("lorawan-sim-tx");
    }

    // --- lifecycle -----------------------------------------------------------

    /** Registers the downlink sink and launches join loops + uplink scheduling. */
    public void start() throws IOException {
        link.start(this::onPhyPayload);
        // Spreads first uplinks evenly over one interval. For example, 5000 ms and 20 sensors
        // gives 250 ms apart. The outer max keeps the step at least 1 ms when the interval is
        // smaller than the fleet.
        long stagger = Math.max(1, config.intervalMs / Math.max(1, sensors.size()));
        int i = 0;
        for (LorawanSimSensor s : sensors) {
            if (!s.abp()) {
                // Only OTAA sensors get a join loop. ABP sensors are joined from construction.
                workers.submit(() -> joinLoop(s));
            }
            // The first sensor starts at 500 ms and each next one a stagger later. With a 250 ms
            // stagger, sensor 20 starts at 500 + 19 × 250 = 5250 ms.
            long initialDelay = 500 + i * stagger;
            // Scheduled for every sensor, joined or not. txUplinkQuietly skips unjoined sensors,
            // so OTAA sensors start sending once their join lands. With a fixed delay, a slow send
            // pushes the next one back instead of overlapping it.
            scheduler.scheduleWithFixedDelay(() -> txUplinkQuietly(s),
                    initialDelay, config.intervalMs, TimeUnit.MILLISECONDS);
            i++;
        }
    }

    public List<LorawanSimSensor> sensors() {
        // Returns a copy, so callers cannot add or remove sensors from the fleet.
        return List.copyOf(sensors);
    }

    /** Waits up to {@code timeout} for the next downlink frame; {@code null} on timeout. */
    public LorawanDownlink awaitDownlink(final long timeout, final TimeUnit unit) throws InterruptedException {
        return receivedDownlinks.poll(timeout, unit);
    }

    // --- scriptable operations (used by the REPL) -----------------------------

    /** Sends one uplink from sensor {@code index} (1-based) now, if it is joined. */
    public void uplinkNow(final int index) {
        txUplinkQuietly(sensor(index));
    }

    /**
     * Drops sensor {@code index}'s session so its join loop re-joins over the
     * air. ABP sensors have nothing to re-join and are left unchanged.
     */
    public void rejoin(final int index) {
        LorawanSimSensor s = sensor(index);
        if (s.abp()) {
            LOG.info("Sensor {} is ABP — rejoin is a no-op", s.devEuiHex());
            return;
        }
        // The key is read while the session still holds the DevAddr that adoptSession stored. Once
        // the entry is gone, the sensor's join loop sees it unjoined and sends a new Join-Request.
        byDevAddr.remove(s.devAddr() & 0xffff_ffffL);
        s.resetSession();
        LOG.info("Sensor {} session dropped — rejoining", s.devEuiHex());
    }

    /** One line per sensor: join state, DevAddr, FCnt, profile. */
    public List<String> describeSensors() {
        List<String> lines = new ArrayList<>();
        for (LorawanSimSensor s : sensors) {
            lines.add(String.format(Locale.ROOT,
                    "%-3d %s  %-4s joined=%-3s devAddr=%-8s fCntUp=%-5d profile=%s  name=%s",
                    s.index(), s.devEuiHex(), s.abp() ? "ABP" : "OTAA",
                    s.joined() ? "yes" : "no",
                    s.joined() ? String.format(Locale.ROOT, "%08x", s.devAddr()) : "-",
                    s.fCntUp(),
                    s.profile().name().toLowerCase(Locale.ROOT),
                    s.name()));
        }
        return lines;
    }

    private LorawanSimSensor sensor(final int index) {
        // Indexes are 1-based, matching the numbers in describeSensors and the banner.
        if (index < 1 || index > sensors.size()) {
            throw new IllegalArgumentException("sensor index must be 1.." + sensors.size() + ", got " + index);
        }
        return sensors.get(index - 1);
    }

    private static List<LorawanSimSensor> buildFleet(final LorawanSimConfig cfg, final SimPoints pts) {
        List<LorawanSimSensor> fleet = new ArrayList<>(cfg.sensors);
        for (int i = 1; i <= cfg.sensors; i++) {
            // DevEUIs are consecutive from the base. Sensor 3 gets base + 2.
            long devEui = cfg.devEuiBase + (i - 1);
            byte[] key = cfg.uniqueKeys ? LorawanSimConfig.uniqueAppKey(devEui) : cfg.appKey;
            LorawanProfile profile = LorawanProfile.resolve(cfg.profile, i);
            // For ABP, DevAddr is base + (i - 1), cut to its low 32 bits. For example, 26010001
            // for sensor 1 and 26010003 for sensor 3.
            LorawanSimSensor sensor = cfg.abp
                    ? new LorawanSimSensor(i, devEui, cfg.joinEui, key, profile,
                            (int) (cfg.devAddrBase + (i - 1)), cfg.nwkSKey, cfg.appSKey)
                    : new LorawanSimSensor(i, devEui, cfg.joinEui, key, profile);
            profile.registerPoints(pts, i);
            fleet.add(sensor);
        }
        return fleet;
    }

    // --- join path -----------------------------------------------------------

    private void joinLoop(final LorawanSimSensor s) {
        int attempt = 0;
        // Loops until close() clears running or shutdownNow interrupts the virtual thread. A
        // joined sensor re-checks every second, so a rejoin is picked up within about that long.
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            if (s.joined()) {
                sleepQuietly(1000);
                continue;
            }
            // Single-flight: only the sensor that wins this CAS may send a Join-Request. The
            // others poll until the slot frees.
            if (!joinOwner.compareAndSet(null, s)) {
                sleepQuietly(250); // another sensor owns the join slot
                continue;
            }
            try {
                link.send(s.buildJoinRequest());
                s.awaitJoinAccept(config.joinAcceptTimeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                LOG.debug("Join attempt for sensor {} failed: {}", s.devEuiHex(), e.getMessage());
            } finally {
                // The slot is released only if this sensor still holds it. adoptSession may have
                // cleared it already, and another sensor may own it by now. A plain set(null)
                // would free that other sensor's slot.
                joinOwner.compareAndSet(s, null);
            }
            if (!s.joined()) {
                // The attempt count only grows inside this loop. Each failed join waits the next
                // step of config.joinBackoff.
                sleepQuietly(config.joinBackoff.delayForAttempt(attempt++).toMillis());
            }
        }
    }

    private void txUplinkQuietly(final LorawanSimSensor s) {
        if (!running.get() || !s.joined()) {
            return;
        }
        try {
            // Sent without holding the join slot, so uplinks from joined sensors carry on while
            // another sensor joins.
            link.send(s.buildDataUplink(config.confirmed, s.profile().buildPayload(points, s.index())));
        } catch (Exception e) {
            LOG.debug("Uplink for sensor {} failed: {}", s.devEuiHex(), e.getMessage());
        }
    }

    // --- inbound: JoinAccept + data downlinks from the PHY sink ---------------

    private void onPhyPayload(final byte[] phyBytes) {
        if (phyBytes == null || phyBytes.length == 0) {
            return;
        }
        // MType is the top three bits of the MHDR. The byte is sign-extended first, so the & 0x7
        // is needed. For example, 0xA0 gives (0xFFFFFFA0 >>> 5) & 7 = 5.
        int mtype = (phyBytes[0] >>> 5) & 0x7;
        // Any failure decoding a frame is logged and dropped here, so it never reaches the link's
        // code that delivers downlinks.
        try {
            if (mtype == MType.JOIN_ACCEPT.code()) {
                dispatchJoinAccept(phyBytes);
            } else {
                dispatchDataDownlink(phyBytes);
            }
        } catch (Exception e) {
            LOG.debug("Failed to process downlink PHYPayload: {}", e.getMessage());
        }
    }

    /**
     * The current join owner gets the first try at the JoinAccept.
     */
    private void dispatchJoinAccept(final byte[] phyBytes) {
        LorawanSimSensor owner = joinOwner.get();
        if (owner != null && owner.tryApplyJoinAccept(phyBytes)) {
            adoptSession(owner);
            return;
        }
        // Otherwise try pending joiners, most recent Join-Request first.
        sensors.stream()
                .filter(s -> !s.joined() && s.lastJoinSentNanos() > 0)
                .sorted(Comparator.comparingLong(LorawanSimSensor::lastJoinSentNanos).reversed())
                .filter(s -> s.tryApplyJoinAccept(phyBytes))
                .findFirst()
                .ifPresent(this::adoptSession);
    }

    private void adoptSession(final LorawanSimSensor s) {
        byDevAddr.put(s.devAddr() & 0xffff_ffffL, s);
        // Frees the slot only if this sensor held it, so a fallback adoption does not evict the
        // current owner.
        joinOwner.compareAndSet(s, null);
    }

    private void dispatchDataDownlink(final byte[] phyBytes) {
        for (LorawanSimSensor s : sensors) {
            if (!s.joined()) {
                continue;
            }
            // The first joined sensor that claims the frame keeps it. The return below delivers
            // each frame to at most one sensor.
            LorawanDownlink dl = s.handleDataDownlink(phyBytes);
            if (dl != null) {
                if (!receivedDownlinks.offer(dl)) {
                    LOG.warn("Downlink queue full — dropping frame for sensor {}", s.devEuiHex());
                }
                LOG.info("Downlink for sensor {} fPort={} fCnt={} ack={} confirmed={} ({} bytes)",
                        s.devEuiHex(), dl.fPort(), dl.fCnt(), dl.ack(), dl.confirmed(), dl.payload().length);
                return;
            }
        }
        LOG.debug("Downlink PHYPayload matched no joined sensor");
    }

    private static void sleepQuietly(final long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the join loop's condition sees it and exits.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // The CAS makes close() run once. Clearing running also stops scheduled uplinks that are
        // already queued. Closing the link first stops downlinks before the executors are
        // interrupted.
        if (running.compareAndSet(true, false)) {
            link.close();
            scheduler.shutdownNow();
            workers.shutdownNow();
        }
    }

    // --- CLI entry point -----------------------------------------------------

    /**
     * Runs one simulator command.
     *
     * @param args sub-command ({@code gateway} | {@code station}) followed by {@code --flag value} pairs
     * @throws Exception if arguments are invalid or the transport cannot be opened
     */
    public static void main(final String[] args) throws Exception {
        // If the first argument is not a flag, it is the sub-command. Otherwise the mode is
        // gateway and every argument is a flag. For example, "--sensors 5" runs gateway mode.
        String subcmd = args.length > 0 && !args[0].startsWith("-") ? args[0] : "gateway";
        String[] rest = args.length > 0 && !args[0].startsWith("-")
                ? Arrays.copyOfRange(args, 1, args.length) : args;
        LorawanSimConfig cfg = LorawanSimConfig.fromArgs(SimArgs.parse(rest), subcmd);

        LorawanSimLink link = "station".equals(subcmd)
                ? new LorawanStationLink(cfg.lnsUri, cfg.routerInfo, cfg.gatewayEui)
                : new LorawanUdpLink(cfg.target, cfg.gatewayEui);

        SimPoints points = new SimPoints();
        try (LorawanSim sim = new LorawanSim(cfg, link, points)) {
            sim.start();

            // The CSV is written after start(). OTAA sensors that have not joined yet get blank
            // DevAddr and session-key cells.
            if (cfg.keysOut != null) {
                LorawanSimConfig.writeKeysCsv(cfg.keysOut, sim.sensors());
                LOG.info("Wrote key registry to {}", cfg.keysOut);
            }

            List<String> banner = new ArrayList<>(List.of(
                    "Mode:              " + ("station".equals(subcmd)
                            ? "Basics Station (LNS " + cfg.lnsUri + ")"
                            : "Semtech UDP forwarder -> " + cfg.target),
                    "Gateway EUI:       " + String.format(Locale.ROOT, "%016x", cfg.gatewayEui),
                    "Activation:        " + (cfg.abp
                            ? "ABP (pre-shared session keys)"
                            : "OTAA (Join-Request + retry, AppKey below)"),
                    "Sensors:           " + cfg.sensors + "   Profile: " + cfg.profile
                            + "   Interval: " + cfg.intervalMs + " ms",
                    "Payload Format:    Cayenne LPP",
                    "",
                    "  #   DevEUI            AppKey"));
            int n = 0;
            for (LorawanSimSensor s : sim.sensors()) {
                n++;
                banner.add(String.format(Locale.ROOT, "  %-3d %s  %s",
                        n, s.devEuiHex(), SimJson.hex(s.appKey())));
            }
            if (!cfg.abp) {
                banner.add("");
                banner.add("Next: devices appear as Observed in Configure > LoRaWAN — import the"
                        + " keys CSV or Activate with the AppKeys above"
                        + " (or set the lab commissioning key).");
            }
            SimHints.gatewaySetup("LoRaWAN (Packet Forwarder)", banner);

            CountDownLatch quit = new CountDownLatch(1);
            if (!cfg.noRepl) {
                replConsole(sim, points, quit).start();
            }
            points.startTicker(Duration.ofMillis(cfg.simIntervalMs));
            // Blocks main until the REPL's quit counts down the latch. With --no-repl nothing
            // counts it down, so the run lasts until the process stops.
            quit.await();
        }
    }

    private static SimConsole replConsole(final LorawanSim sim, final SimPoints points,
                                          final CountDownLatch quit) {
        return new SimConsole(points, System.in, System.out, quit::countDown,
                Map.of(
                        "sensors", (SimConsole.Command) (tokens, out) ->
                                sim.describeSensors().forEach(out::println),
                        "rejoin", (SimConsole.Command) (tokens, out) -> {
                            // Both commands need the sensor number as their second token. A
                            // non-number makes parseInt throw.
                            requireArg(tokens, "rejoin <n>");
                            sim.rejoin(Integer.parseInt(tokens[1]));
                            out.println("sensor " + tokens[1] + " rejoining");
                        },
                        "uplink", (SimConsole.Command) (tokens, out) -> {
                            requireArg(tokens, "uplink <n>");
                            sim.uplinkNow(Integer.parseInt(tokens[1]));
                            out.println("sensor " + tokens[1] + " uplink sent (if joined)");
                        }),
                List.of(
                        "  sensors           show join state, DevAddr, FCnt per sensor",
                        "  rejoin <n>        drop sensor n's session and re-join (OTAA)",
                        "  uplink <n>        send one uplink for sensor n now"));
    }

    private static void requireArg(final String[] tokens, final String usage) {
        if (tokens.length < 2) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }
}
