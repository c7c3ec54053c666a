/*
 * Holds the settings for one simulator run as package-private mutable fields with defaults, and
 * fromArgs overwrites them from parsed command-line flags, raising numeric values to fixed floors.
 * The simulator's fleet builder reads these fields to create each sensor: uniqueAppKey gives every
 * DevEUI its own AppKey when --unique-keys is set, and writeKeysCsv later dumps the built sensors'
 * identities and keys. fromArgs must finish before the simulator is constructed, because the fleet
 * is built from this object in the constructor.
 */
package io.raldenia.edge.simulators;

import io.raldenia.edge.common.concurrent.BackoffPolicy;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Resolved configuration for one {@link LorawanSim} run: the device fleet
 * (identity, keys, profile, cadence) plus the gateway identity under which
 * the devices uplink. Built from command-line arguments; {@link #writeKeysCsv}
 * emits the fleet's keys registry.
 */
final class LorawanSimConfig {

    static final String DEFAULT_APP_KEY = "0134df17a14ce66c4c870c3187e63658";
    static final String DEFAULT_APP_SKEY = "0134df17a14ce66c4c870c3187e63658";
    // Distinct from APP_SKEY so the two session keys cannot be swapped unnoticed.
    static final String DEFAULT_NWK_SKEY = "100f0e0d0c0b0a090807060504030201";
    static final String DEFAULT_DEV_EUI_BASE = "0011223344556601";
    static final String DEFAULT_DEV_ADDR_BASE = "26010001";
    static final String DEFAULT_GATEWAY_EUI = "0016c001f00d0001";

    int sensors = 1;
    long devEuiBase = Long.parseUnsignedLong(DEFAULT_DEV_EUI_BASE, 16);
    long joinEui;
    byte[] appKey = SimJson.unhex(DEFAULT_APP_KEY);
    boolean uniqueKeys;
    boolean abp;
    long devAddrBase = Long.parseUnsignedLong(DEFAULT_DEV_ADDR_BASE, 16);
    byte[] appSKey = SimJson.unhex(DEFAULT_APP_SKEY);
    byte[] nwkSKey = SimJson.unhex(DEFAULT_NWK_SKEY);
    long gatewayEui = Long.parseUnsignedLong(DEFAULT_GATEWAY_EUI, 16);
    String profile = "iaq";
    long intervalMs = 5000;
    long simIntervalMs = 1000;
    boolean confirmed;
    boolean noRepl;
    /** {@code gateway} mode: Semtech UDP destination. */
    InetSocketAddress target = new InetSocketAddress("127.0.0.1", 1700);
    /** {@code station} mode: Basics Station LNS URI. */
    URI lnsUri;
    boolean routerInfo;
    Path keysOut;
    /**
     * Default join retry policy; --join-backoff-ms replaces it in fromArgs.
     */
    BackoffPolicy joinBackoff = new BackoffPolicy(
            Duration.ofSeconds(10), Duration.ofSeconds(60), 2.0, 0.25);
    /**
     * How long one join attempt waits for a JoinAccept before the join loop backs off and retries.
     */
    long joinAcceptTimeoutMs = 7_000;

    static LorawanSimConfig fromArgs(final SimArgs args, final String subcmd) {
        LorawanSimConfig cfg = new LorawanSimConfig();
        // Zero or negative counts are raised to one, so the fleet is never empty; --sensors 0
        // yields one sensor.
        cfg.sensors = Math.max(1, args.getInt("sensors", 1));
        // --dev-eui-base wins over --dev-eui. Both are parsed as unsigned hex, so EUIs with the
        // top bit set fit the signed long without an exception.
        cfg.devEuiBase = Long.parseUnsignedLong(
                args.get("dev-eui-base", args.get("dev-eui", DEFAULT_DEV_EUI_BASE)), 16);
        cfg.joinEui = Long.parseUnsignedLong(args.get("join-eui", "0000000000000000"), 16);
        cfg.appKey = SimJson.unhex(args.get("app-key", DEFAULT_APP_KEY));
        cfg.uniqueKeys = args.flag("unique-keys");
        cfg.abp = args.flag("abp");
        cfg.devAddrBase = Long.parseUnsignedLong(
                args.get("dev-addr-base", args.get("dev-addr", DEFAULT_DEV_ADDR_BASE)), 16);
        cfg.appSKey = SimJson.unhex(args.get("app-skey", DEFAULT_APP_SKEY));
        cfg.nwkSKey = SimJson.unhex(args.get("nwk-skey", DEFAULT_NWK_SKEY));
        cfg.gatewayEui = Long.parseUnsignedLong(args.get("gateway-eui", DEFAULT_GATEWAY_EUI), 16);
        cfg.profile = args.get("profile", "iaq");
        // Floors keep the schedulers from spinning: --interval-ms 20 becomes 100, and
        // --sim-interval-ms 10 becomes 50.
        cfg.intervalMs = Math.max(100, args.getInt("interval-ms", 5000));
        cfg.simIntervalMs = Math.max(50, args.getInt("sim-interval-ms", 1000));
        cfg.confirmed = args.flag("confirmed");
        cfg.noRepl = args.flag("no-repl");
        if (args.has("join-backoff-ms")) {
            // The same delay is passed as both durations of the policy, and anything under 50 ms
            // is raised to 50.
            Duration retry = Duration.ofMillis(Math.max(50, args.getInt("join-backoff-ms", 10_000)));
            cfg.joinBackoff = new BackoffPolicy(retry, retry, 1.0, 0.0);
        }
        cfg.routerInfo = args.flag("router-info");
        if (args.has("keys-out")) {
            cfg.keysOut = Path.of(args.get("keys-out", ""));
        }

        // --host and --port take precedence over --target, and the port defaults to 1700.
        if (args.has("host")) {
            cfg.target = new InetSocketAddress(
                    args.get("host", "127.0.0.1"), args.getInt("port", 1700));
        } else {
            // --target is split on every colon, so it must be host:port. Without a colon, parts[1]
            // does not exist and an ArrayIndexOutOfBoundsException is thrown; a non-numeric port
            // throws NumberFormatException.
            String[] parts = args.get("target", "127.0.0.1:1700").split(":");
            cfg.target = new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));
        }

        // Only station mode needs an LNS URI; gateway mode leaves lnsUri null and uses target.
        if ("station".equals(subcmd)) {
            if (!args.has("lns")) {
                throw new IllegalArgumentException("station mode requires --lns ws://host:port");
            }
            cfg.lnsUri = URI.create(args.get("lns", ""));
        }
        return cfg;
    }

    /**
     * Derives a stable per-sensor AppKey: the first 16 bytes of
     * {@code SHA-256("raldenia-lorawan-sim" ∥ devEUI)}, with the DevEUI fed
     * least significant byte first.
     */
    static byte[] uniqueAppKey(final long devEui) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update("raldenia-lorawan-sim".getBytes(StandardCharsets.UTF_8));
            // Feeds the DevEUI low byte first, so 0x0102030405060708 is hashed as 08, 07, … 01.
            // Changing this order changes every derived key and breaks keys already registered
            // elsewhere.
            for (int i = 0; i < 8; i++) {
                sha.update((byte) ((devEui >>> (8 * i)) & 0xFF));
            }
            byte[] digest = sha.digest();
            byte[] key = new byte[16];
            // Keeps 16 of the 32 digest bytes, which gives a 128-bit AppKey.
            System.arraycopy(digest, 0, key, 0, key.length);
            return key;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path only wraps the
            // checked exception.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Writes the fleet's keys registry as CSV (header
     * {@code devEui,joinEui,appKey,devAddr,nwkSKey,appSKey,codec,name}),
     * hex without dashes.
     *
     * @param path file to write
     * @param sensors the fleet to dump
     * @throws IOException if the file cannot be written
     */
    static void writeKeysCsv(final Path path, final List<LorawanSimSensor> sensors) throws IOException {
        // newBufferedWriter creates or truncates the file. try-with-resources flushes and closes
        // it even if a row throws.
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8))) {
            w.println("devEui,joinEui,appKey,devAddr,nwkSKey,appSKey,codec,name");
            for (LorawanSimSensor s : sensors) {
                // The columns follow the header order. DevAddr is blank for unjoined sensors,
                // session keys are blank when null, and the codec column is always cayenne-lpp.
                w.printf(Locale.ROOT, "%016x,%016x,%s,%s,%s,%s,cayenne-lpp,%s%n",
                        s.devEui(), s.joinEui(),
                        SimJson.hex(s.appKey()),
                        s.joined() ? String.format(Locale.ROOT, "%08x", s.devAddr()) : "",
                        s.nwkSKey() == null ? "" : SimJson.hex(s.nwkSKey()),
                        s.appSKey() == null ? "" : SimJson.hex(s.appSKey()),
                        s.name());
            }
        }
    }
}
