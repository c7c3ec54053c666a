package io.raldenia.edge.bacnet.examples;

import io.raldenia.edge.bacnet.obj.BacnetDeviceApplication;
import io.raldenia.edge.bacnet.obj.DeviceObject;
import io.raldenia.edge.bacnet.persistence.FilePersistence;
import io.raldenia.edge.bacnet.simulation.BacnetDeviceFactory;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.transport.sc.ScConfig;
import io.raldenia.edge.bacnet.transport.sc.ScNetwork;
import io.raldenia.edge.bacnet.transport.sc.ScVmac;
import io.raldenia.edge.bacnet.transport.sc.security.ScPemCertificateSource;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable example that starts a BACnet/SC node device — a {@link BacnetDeviceApplication} whose
 * local device is reachable over BACnet/SC (secure WebSocket). The device dials an
 * {@link ScHubExample} and/or uses direct connections to join a BACnet/SC network.
 * <p>
 * The device hosts a zone temperature, a humidity and a fan status input. A scheduled task drives
 * the analog inputs from a sine wave each simulated interval and toggles the fan status.
 * <p>
 * Certificates are read from the certificate directory ({@code --cert-dir}); with the EST options
 * they are enrolled into it first.
 * <p>
 * Usage:
 * <pre>{@code
 * java -cp ... ScNodeDeviceExample --cert-dir sc-certs --hub wss://<host>:47809 \
 *         [--name node] [--device-id 555002] [--network 7] \
 *         [--failover wss://<host>:47809] [--direct wss://<peer-host>:47809] \
 *         [--sim-interval-ms 10000]
 * }</pre>
 *
 * @see ScHubExample
 */
public final class ScNodeDeviceExample {

    private static final Logger log = LoggerFactory.getLogger(ScNodeDeviceExample.class);
    private static final int VENDOR_IDENTIFIER = 260;
    private static final int DEFAULT_DEVICE_INSTANCE = 555002;
    private static final int DEFAULT_NETWORK_NUMBER = 7;
    private static final Duration DEFAULT_SIM_INTERVAL = Duration.ofSeconds(10);
    private static final Duration MONITOR_INTERVAL = Duration.ofSeconds(2);

    private ScNodeDeviceExample() {
    }

    public static void main(final String[] args)
            throws Exception {
        Path certDir = null;
        URI hubUri = null;
        URI failoverUri = null;
        URI directPeerUri = null;
        URI directBindUri = null;
        List<URI> directAcceptUris = new ArrayList<>();
        String name = "node";
        int deviceInstance = DEFAULT_DEVICE_INSTANCE;
        int networkNumber = DEFAULT_NETWORK_NUMBER;
        Duration simInterval = DEFAULT_SIM_INTERVAL;
        ScVmac vmac = null;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--cert-dir" -> certDir = Paths.get(args[++i]);
                case "--hub" -> hubUri = URI.create(args[++i]);
                case "--failover" -> failoverUri = URI.create(args[++i]);
                case "--direct" -> directPeerUri = URI.create(args[++i]);
                case "--direct-accept" -> directAcceptUris.add(URI.create(args[++i]));
                case "--direct-bind" -> directBindUri = URI.create(args[++i]);
                case "--name" -> name = args[++i];
                case "--device-id" -> deviceInstance = Integer.parseInt(args[++i]);
                case "--network" -> networkNumber = Integer.parseInt(args[++i]);
                case "--vmac" -> vmac = ScVmac.fromHex(args[++i]);
                case "--sim-interval-ms" -> simInterval = Duration.ofMillis(Long.parseLong(args[++i]));
                // Unknown arguments are ignored here because Cli.parse reads the EST options from
                // the same array.
                default -> {}
            }
        }

        // A non-null result triggers provisioning. Its out, name and deviceId are overwritten with
        // this parser's values, so both parsers agree on where the files go.
        ScNodeProvisioner.Cli estCli = ScNodeProvisioner.Cli.parse(args);
        if (estCli != null) {
            // Provision under --cert-dir if given, else a default scratch dir.
            if (certDir == null) {
                // Without --cert-dir, certs go to "sc-certs" relative to the working directory.
                estCli.out = Paths.get("sc-certs");
            } else {
                estCli.out = certDir;
            }
            estCli.name = name;
            estCli.deviceId = deviceInstance;
            // Reuse a cert a prior run already enrolled instead of re-enrolling, unless --reenroll was given.
            if (estCli.reenroll || !ScNodeProvisioner.hasUsableCertificate(estCli.out, name)) {
                certDir = ScNodeProvisioner.provision(estCli);
            } else {
                certDir = estCli.out;
                log.info("Reusing existing cert in {} — skipping EST (window may be closed)", certDir);
            }
        }

        // At least one of --hub, --direct or --direct-bind is required. --direct-accept alone is
        // not enough.
        if (certDir == null || (hubUri == null && directPeerUri == null && directBindUri == null)) {
            log.error(
                    "Usage: ScNodeDeviceExample [--est <url> --est-user <u> --est-pass <p> [--est-trust <pem>|--est-insecure] [--san <name-or-ip>]... [--reenroll]] --cert-dir <dir> (--hub <wss-uri> | --direct <wss-peer> | --direct-bind <wss-bind>) [--name <node-name>] [--device-id <instance>] [--network <number>] [--vmac <12-hex>] [--failover <wss-uri>] [--direct-accept <wss-uri>]... [--sim-interval-ms <ms>]");
            System.exit(1);
            return;
        }

        SimulatedInputs inputs = new SimulatedInputs();
        DeviceObject deviceObject = buildDeviceObject(deviceInstance, inputs);

        // File names come from --name: "node" gives node-key-pkcs8.pem and node-cert.pem.
        ScPemCertificateSource certSource = ScPemCertificateSource.fromFiles(
                certDir.resolve(name + "-key-pkcs8.pem"),
                certDir.resolve(name + "-cert.pem"),
                List.of(certDir.resolve("signing-cert.pem"), certDir.resolve("root-cert.pem")));

        ScConfig.Builder scConfig = ScConfig.builder()
                .setNetworkNumber(networkNumber)
                .setCertificateSource(certSource);
        if (hubUri != null) {
            scConfig.setPrimaryHubUri(hubUri);
        }
        if (failoverUri != null) {
            scConfig.setFailoverHubUri(failoverUri);
        }
        // Any of the three direct options turns direct connect on.
        if (directPeerUri != null) {
            scConfig.setDirectConnectEnabled(true).setDirectConnectPeerUri(directPeerUri);
        }
        if (directBindUri != null) {
            scConfig.setDirectConnectEnabled(true).setDirectConnectBindUri(directBindUri);
        }
        if (!directAcceptUris.isEmpty()) {
            scConfig.setDirectConnectEnabled(true).setDirectConnectAcceptUris(directAcceptUris);
        }
        if (vmac != null) {
            scConfig.setVmac(vmac);
        }

        ScNetwork network = new ScNetwork(scConfig.build());
        // The identity is persisted only when no --vmac was given. An explicit VMAC is never
        // written to node-identity.properties.
        if (vmac == null) {
            network.setPersistence(
                    new FilePersistence(certDir.resolve(name + "-identity.properties")), name);
            log.info("SC node identity persists to {}", certDir.resolve(name + "-identity.properties"));
        }

        LocalDevice localDevice = LocalDevice.builder().addTransport(network).build();

        BacnetDeviceApplication app = new BacnetDeviceApplication(localDevice, deviceObject);

        app.startMonitoring(MONITOR_INTERVAL);

        // Drive the analog inputs with a deterministic sine wave; fan status toggles every three ticks.
        AtomicLong tick = new AtomicLong();
        // The thread is a daemon so the simulator never keeps the JVM alive by itself.
        ScheduledExecutorService sim = Executors.newSingleThreadScheduledExecutor(
                r -> Thread.ofPlatform().daemon(true).name("sc-sim-values").unstarted(r));
        // The first update comes one full interval after start. Until then the inputs keep their
        // defaults of 72, 42 and the factory fan status.
        sim.scheduleWithFixedDelay(() -> {
            long t = tick.incrementAndGet();
            // Zone temp swings 74 ± 4 with a period of 20 ticks; at t=5 it reads 78.0. Humidity
            // swings 40 ± 10 with a period of 30 ticks; at t=15 it reads 40.0.
            inputs.zoneTemp.set(74.0f + (float) (4 * Math.sin(t * Math.PI / 10)));
            inputs.humidity.set(40.0f + (float) (10 * Math.sin(t * Math.PI / 15)));
            // The fan is active while t % 6 < 3. Ticks 1–2 are active, 3–5 inactive and 6–8
            // active, so the first active run is only two ticks.
            inputs.fanStatus.set(t % 6 < 3 ? BinaryPv.ACTIVE : BinaryPv.INACTIVE);
        }, simInterval.toMillis(), simInterval.toMillis(), TimeUnit.MILLISECONDS);

        localDevice.start();

        // hubUri is null when only direct options were given, and is logged as null.
        log.info("SC sim device {} dialing {} — {} objects, sim every {}ms, monitor every {}ms. Ctrl-C to stop.",
                deviceObject.objectIdentifier(), hubUri, deviceObject.objects().size(),
                simInterval.toMillis(), MONITOR_INTERVAL.toMillis());

        CountDownLatch runUntilInterrupted = new CountDownLatch(1);
        Runtime.getRuntime()
                .addShutdownHook(Thread.ofPlatform().unstarted(() -> {
                    // The simulator stops first so no values change while the app and device shut
                    // down. The latch is released last.
                    sim.shutdownNow();
                    app.close();
                    localDevice.stop();
                    runUntilInterrupted.countDown();
                }));
        runUntilInterrupted.await();
    }

    /**
     * Builds the simulated device through the shared factory (LEGACY_SC profile) with fresh,
     * undriven inputs.
     */
    static DeviceObject buildDeviceObject(final int deviceInstance) {
        // Nothing drives these fresh inputs, so every point keeps its default value.
        return buildDeviceObject(deviceInstance, new SimulatedInputs());
    }

    /**
     * External-input holders for the simulated analog/binary points, exposed so {@code main()} can
     * drive them. Defaults: zone temp 72, humidity 42, fan status the factory default.
     */
    static final class SimulatedInputs {
        /**
         * Values are set on the simulator thread and read through suppliers from other threads.
         */
        final AtomicReference<Float> zoneTemp = new AtomicReference<>(72.0f);
        final AtomicReference<Float> humidity = new AtomicReference<>(42.0f);
        final AtomicReference<BinaryPv> fanStatus = new AtomicReference<>(BacnetDeviceFactory.DEFAULT_FAN_STATUS);
    }

    static DeviceObject buildDeviceObject(final int deviceInstance, final SimulatedInputs inputs) {
        return BacnetDeviceFactory.create(
                new BacnetDeviceFactory.DeviceIdentity(deviceInstance, "RALDENIA SC Simulated Device", VENDOR_IDENTIFIER),
                BacnetDeviceFactory.Profile.LEGACY_SC,
                new BacnetDeviceFactory.InputBindings(inputs.zoneTemp::get, inputs.humidity::get, inputs.fanStatus::get),
                Clock.systemUTC()).device();
    }
}
