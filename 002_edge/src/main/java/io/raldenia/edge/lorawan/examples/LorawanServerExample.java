package io.raldenia.edge.lorawan.examples;

import io.raldenia.edge.lorawan.codec.DecodedPoint;
import io.raldenia.edge.lorawan.mac.MType;
import io.raldenia.edge.lorawan.server.DeviceSession;
import io.raldenia.edge.lorawan.server.LorawanObservation;
import io.raldenia.edge.lorawan.server.LorawanServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Runnable example of the embeddable LoRaWAN network server: it listens for Semtech UDP packet
 * forwarders, admits OTAA joins with a commissioning AppKey and prints joins, decoded uplinks and
 * observations. Pair with {@code LorawanSim gateway --target 127.0.0.1:<port>}.
 *
 * <p>Console commands (stdin):
 * <pre>
 *   keys &lt;csv&gt;                  register the devices of a LorawanSim --keys-out file: rows with a
 *                                DevAddr and session keys as ABP sessions, the others for OTAA
 *   down &lt;devEui&gt; &lt;fPort&gt; &lt;hex&gt;   queue a downlink for the device's next uplink
 *   quit
 * </pre>
 */
public final class LorawanServerExample {

    private static final HexFormat HEX = HexFormat.of();

    private LorawanServerExample() {}

    /**
     * Runs the server until {@code quit} or end of input.
     *
     * @param args {@code [udpPort] [commissioningAppKeyHex]}; port 1700 by default, and without a
     *             key unknown devices are only observed.
     * @throws Exception if the UDP port cannot be bound.
     */
    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 1700;
        try (LorawanServer server = new LorawanServer(port)) {
            if (args.length > 1) {
                server.setCommissioningAppKey(HEX.parseHex(args[1]));
            }
            server.addJoinListener(join -> System.out.printf(Locale.ROOT,
                    "JOIN   devEui=%016x devAddr=%08x gateway=%s%n",
                    join.devEui(), join.devAddr(), join.gatewayEui()));
            server.addUplinkListener(up -> System.out.printf(Locale.ROOT,
                    "UPLINK devEui=%016x devAddr=%08x fPort=%d fCnt=%d rssi=%d points=[%s]%n",
                    up.devEui(), up.devAddr(), up.fPort(), up.fCnt(), up.rssi(),
                    up.points().stream().map(LorawanServerExample::point).collect(Collectors.joining(", "))));
            server.addObservationListener(LorawanServerExample::printObservation);
            System.out.printf("LoRaWAN server on UDP %d, commissioning key %s%n", server.localPort(),
                    args.length > 1 ? "set" : "not set (unknown devices are only observed)");

            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                try {
                    command(server, line.trim().split("\\s+"));
                } catch (Exception e) {
                    System.out.println("error: " + e.getMessage());
                }
            }
        }
    }

    private static void command(final LorawanServer server, final String[] t) throws Exception {
        switch (t[0]) {
            case "" -> { }
            case "keys" -> importKeys(server, Path.of(t[1]));
            case "down" -> {
                final long devEui = Long.parseUnsignedLong(t[1], 16);
                final var result = server.queueClassADownlinkAsync(devEui, Integer.parseInt(t[2]),
                        HEX.parseHex(t.length > 3 ? t[3] : ""));
                result.whenComplete((ok, err) -> System.out.printf(Locale.ROOT, "DOWN   devEui=%016x %s%n",
                        devEui, err == null ? "sent" : "failed: " + err.getMessage()));
                if (!result.isDone()) {
                    System.out.printf(Locale.ROOT, "DOWN   devEui=%016x queued for the next uplink%n", devEui);
                }
            }
            default -> System.out.println("commands: keys <csv> | down <devEui> <fPort> <hex> | quit");
        }
    }

    /** Reads {@code devEui,joinEui,appKey,devAddr,nwkSKey,appSKey,codec,name} rows. */
    private static void importKeys(final LorawanServer server, final Path csv) throws Exception {
        final List<String> rows = Files.readAllLines(csv, StandardCharsets.UTF_8);
        for (final String row : rows.subList(1, rows.size())) {
            final String[] c = row.split(",", -1);
            final long devEui = Long.parseUnsignedLong(c[0], 16);
            if (!c[3].isEmpty() && !c[4].isEmpty() && !c[5].isEmpty()) {
                server.registerDevice(new DeviceSession(devEui, c[7], Long.parseLong(c[3], 16),
                        HEX.parseHex(c[5]), HEX.parseHex(c[4]), "CAYENNE_LPP"));
                System.out.printf(Locale.ROOT, "ABP    devEui=%016x devAddr=%s registered%n", devEui, c[3]);
            } else {
                server.registerJoinDevice(devEui, HEX.parseHex(c[2]), "CAYENNE_LPP");
                System.out.printf(Locale.ROOT, "OTAA   devEui=%016x registered for join%n", devEui);
            }
        }
    }

    private static String point(final DecodedPoint p) {
        // Two decimals at most: the codecs scale by 0.1 or 0.5, which leaves binary noise.
        return (p.pointIdentifier() + "=" + BigDecimal.valueOf(p.value()).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString() + " " + p.unit()).trim();
    }

    private static void printObservation(final LorawanObservation o) {
        if (o.mType() == MType.JOIN_REQUEST) {
            System.out.printf(Locale.ROOT, "OBSERVED join-request devEui=%016x joinEui=%016x devNonce=%04x known=%b"
                    + " gateway=%s freq=%.1f%n", o.devEui(), o.joinEui(), o.devNonce(), o.known(), o.gatewayEui(),
                    o.freqMhz());
        } else {
            System.out.printf(Locale.ROOT, "OBSERVED unknown devAddr=%08x fCnt=%d fPort=%s mType=%s gateway=%s"
                    + " freq=%.1f%n", o.devAddr(), o.fCnt(), o.fPort(), o.mType(), o.gatewayEui(), o.freqMhz());
        }
    }
}
