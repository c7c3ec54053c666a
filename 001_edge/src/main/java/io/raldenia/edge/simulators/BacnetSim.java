/*
 * Command-line BACnet simulator: main chooses ip or mstp and hands the remaining arguments, parsed
 * by SimArgs, to runIp or runMstp. Each mode builds its network transports, then startDevice turns
 * the shared SimPoints into a device object, wraps a LocalDevice whose traffic is logged through
 * describeApdu, and starts it. The MS/TP mode can run several stations on one serial port through
 * a SharedSerialBus, keeping their points apart with a '<station>:' prefix. runForever then starts
 * animation and console, installs a shutdown hook that closes everything, and blocks until quit.
 */
package io.raldenia.edge.simulators;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ConfirmedRequestApdu;
import io.raldenia.edge.bacnet.apdu.UnconfirmedRequestApdu;
import io.raldenia.edge.bacnet.obj.BacnetDeviceApplication;
import io.raldenia.edge.bacnet.obj.DeviceObject;
import io.raldenia.edge.bacnet.service.confirmed.ReadPropertyRequest;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertyRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoIsRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.transport.Network;
import io.raldenia.edge.bacnet.transport.ip.IpNetwork;
import io.raldenia.edge.bacnet.transport.mstp.JSerialCommSerialPort;
import io.raldenia.edge.bacnet.transport.mstp.MstpNetwork;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BacnetSim {

    private static final Logger LOG = LoggerFactory.getLogger(BacnetSim.class);
    private static final int VENDOR_ID_DEFAULT = 260;
    /**
     * 0xBAC0 is 47808, the standard BACnet/IP UDP port, used both for listening and as the default
     * BBMD port.
     */
    private static final int DEFAULT_IP_PORT = 0xBAC0;
    private static final int DEFAULT_IP_DEVICE_ID = 555010;
    /**
     * MS/TP device ids default to this base plus the station number, e.g. station 5 becomes device
     * 77005.
     */
    private static final int DEFAULT_MSTP_DEVICE_ID_BASE = 77000;
    private static final int DEFAULT_BAUD = 38400;
    private static final Duration MONITOR_INTERVAL = Duration.ofSeconds(2);
    private static final Duration DEFAULT_SIM_INTERVAL = Duration.ofSeconds(5);

    private BacnetSim() {
    }

    /**
     * Holds what one simulated device needs for stopping; close shuts the application down before
     * stopping the local device.
     */
    record SimDevice(LocalDevice device, BacnetDeviceApplication app, DeviceObject deviceObject)
            implements AutoCloseable {
        @Override
        public void close() {
            app.close();
            device.stop();
        }
    }

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("Usage: bacnet-simulator <ip|mstp> [args...]");
        }
        // Everything after the subcommand; empty when only the subcommand is given.
        var rest = java.util.Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
            case "ip" -> runIp(SimArgs.parse(rest));
            case "mstp" -> runMstp(SimArgs.parse(rest));
            default -> throw new IllegalArgumentException(
                    "Unknown subcommand: " + args[0] + " (ip|mstp)");
        }
    }

    /**
     * Runs one BACnet/IP device. --bind does not change the socket, which always binds every
     * interface; a specific --bind address is only set as the advertised address, and the
     * any-address default leaves it unset.
     */
    private static void runIp(final SimArgs args) throws Exception {
        var port = args.getInt("port", DEFAULT_IP_PORT);
        var advertised = InetAddress.getByName(args.get("bind", "0.0.0.0"));
        var deviceId = args.getInt("device-id", DEFAULT_IP_DEVICE_ID);
        var name = args.get("name", "sim-ip");
        var networkNumber = args.getInt("network", 0);
        var vendorId = args.getInt("vendor-id", VENDOR_ID_DEFAULT);
        var points = new SimPoints();

        var builder = IpNetwork.builder()
                .bindAddress(InetAddress.getByName("0.0.0.0"))
                .port(port)
                .networkNumber(networkNumber);
        if (!advertised.isAnyLocalAddress()) {
            builder.advertisedAddress(advertised);
        }
        if (args.has("broadcast")) {
            builder.broadcastAddress(InetAddress.getByName(args.get("broadcast", null)));
        }
        var network = builder.build();
        var device = startDevice(network, deviceId, name, vendorId, points, "");
        // Foreign-device registration runs after startDevice has started the device; a missing
        // host, or the literal value true, is rejected.
        if (args.has("bbmd")) {
            var bbmdArg = args.get("bbmd", "");
            if (bbmdArg.isEmpty() || "true".equals(bbmdArg)) {
                throw new IllegalArgumentException(
                        "--bbmd requires a host: --bbmd <host>[:<port>]");
            }
            var hostPort = bbmdArg.split(":", 2);
            var bbmd = new InetSocketAddress(hostPort[0],
                    hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : DEFAULT_IP_PORT);
            var ttl = args.getInt("bbmd-ttl", 3600);
            // Waits up to ten seconds; a timeout or a failed future throws out of main, while a
            // rejected registration is only logged.
            var registered = network.registerAsForeignDevice(bbmd, ttl).get(10, TimeUnit.SECONDS);
            LOG.info("Foreign-device registration with {} (ttl {}s): {}",
                    bbmd, ttl, registered ? "accepted" : "rejected");
        }
        LOG.info("BACnet/IP device {} ({}) listening on 0.0.0.0:{} (all interfaces - required"
                        + " for broadcast Who-Is), advertising as {} - {} objects",
                deviceId, name, port,
                advertised.isAnyLocalAddress()
                        ? "0.0.0.0" : advertised.getHostAddress(),
                device.deviceObject().objects().size());
        LOG.info("  ai:1/ai:2/bi:1 animated inputs - ao:1/bo:1 commandable - "
                + "av:1/bv:1/msv:1 writable - alarms/trend/schedule");
        // Prints setup hints listing the values a gateway needs to reach this device.
        SimHints.gatewaySetup("BACnet/IP", List.of(
                "Datalink           BACnet/IP (gateway network modal - NOT BACnet/SC)",
                "BACnet/IP port     " + port + " (this sim's --port)",
                "Broadcast          255.255.255.255 - gateway on the same subnet/VLAN",
                "This host          " + SimHints.lanIpsOr("<this machine>"),
                "Then               Device discovery -> device " + deviceId + " appears;",
                "                   watch 'RX who-Is' = the gateway's probe arrived",
                "Objects            Read Objects -> ai:1/ai:2, av:1, msv:1 etc."));
        // IP mode has no shared bus, so runForever gets null.
        runForever(args, points, List.of(device), null);
    }

    /**
     * Runs one or more MS/TP stations on one serial port; --port is required, the device is a
     * manager unless --subordinate is given, and the network number defaults to 2001.
     */
    private static void runMstp(final SimArgs args) throws Exception {
        var portName = args.get("port", null);
        if (portName == null) {
            throw new IllegalArgumentException("mstp requires --port <serial-device> "
                    + "(e.g. /dev/ttyUSB0, COM3, or a socat PTY)");
        }
        var baud = args.getInt("baud", DEFAULT_BAUD);
        var networkNumber = args.getInt("network", 2001);
        var maxManager = args.getInt("max-manager", 127);
        var maxInfoFrames = args.getInt("max-info-frames", 1);
        var vendorId = args.getInt("vendor-id", VENDOR_ID_DEFAULT);
        var manager = !args.flag("subordinate");
        var stations = parseStations(args);
        var deviceIds = parseDeviceIds(args, stations);
        // Several stations share one serial port through a common bus.
        SharedSerialBus bus = stations.length > 1
                ? new SharedSerialBus(new JSerialCommSerialPort(portName, baud)) : null;
        // One SimPoints instance backs every station, so all devices animate the same values; the
        // station prefix keeps their object ids apart.
        var points = new SimPoints();
        var devices = new ArrayList<SimDevice>(stations.length);
        for (var i = 0; i < stations.length; i++) {
            var builder = MstpNetwork.builder()
                    .station(stations[i])
                    .baudRate(baud)
                    .networkNumber(networkNumber)
                    .maxManager(maxManager)
                    .maxInfoFrames(maxInfoFrames)
                    .manager(manager);
            if (bus != null) {
                // Each station gets its own attachment to the shared bus.
                builder.serialPort(bus.attach("station-" + stations[i]));
            } else {
                // With a single station no bus is created, and the network opens the port by name
                // itself.
                builder.portName(portName);
            }
            var name = "sim-mstp-" + stations[i];
            // The prefix "5:" for station 5 is what lets console ids such as 5:ai:1 address this
            // station.
            devices.add(startDevice(builder.build(), deviceIds[i], name, vendorId, points,
                    stations[i] + ":"));
            LOG.info("MS/TP station {} up as device {} on {} @ {} baud",
                    stations[i], deviceIds[i], portName, baud);
        }
        LOG.info("MS/TP trunk ready - {} device(s) on network {}, object ids prefixed"
                        + " '<station>:' (e.g. set {}:ai:1 23.5)",
                devices.size(), networkNumber, stations[0]);
        SimHints.gatewaySetup("BACnet MS/TP", List.of(
                "Datalink           BACnet MS/TP (gateway network modal)",
                "Serial port        " + portName + " (this sim's --port)",
                "Baud               " + baud,
                "Stations           " + Arrays.toString(stations)
                        + " -> device ids " + Arrays.toString(deviceIds),
                "Network            " + networkNumber,
                "Then               Device discovery -> stations answer Who-Is;",
                "                   watch 'RX who-Is' lines here"));
        runForever(args, points, devices, bus);
    }

    /**
     * Builds a one-line log label for an APDU: unconfirmed and confirmed requests are decoded
     * further, and every other PDU is shown by its type.
     */
    static String describeApdu(final Apdu apdu) {
        return switch (apdu) {
            case UnconfirmedRequestApdu req ->
                    describeUnconfirmed(req.serviceChoice(), req.serviceParameters());
            case ConfirmedRequestApdu req ->
                    describeConfirmed(req.serviceChoice(), req.serviceParameters());
            default -> apdu.pduType().toString();
        };
    }

    /**
     * Who-Is shows its instance range, or (all) when there is no low limit; a decode error, or a
     * low limit without a high limit so that orElseThrow fails, yields (malformed). Example:
     * limits 1000 and 2000 give "who-Is [1000..2000]".
     */
    private static String describeUnconfirmed(final int serviceChoice, final byte[] parameters) {
        var choice = UnconfirmedServiceChoice.valueOf(serviceChoice);
        if (choice == UnconfirmedServiceChoice.WHO_IS) {
            try {
                var whoIs = WhoIsRequest.decode(DecodeBuffer.wrap(parameters));
                return whoIs.deviceInstanceRangeLowLimit()
                        .map(low -> "who-Is [" + low + ".."
                                + whoIs.deviceInstanceRangeHighLimit().orElseThrow() + "]")
                        .orElse("who-Is (all)");
            } catch (final RuntimeException e) {
                return "who-Is (malformed)";
            }
        }
        if (choice == UnconfirmedServiceChoice.I_AM) {
            try {
                var iAm = IAmRequest.decode(DecodeBuffer.wrap(parameters));
                return "i-Am " + describeObject(iAm.deviceIdentifier());
            } catch (final RuntimeException e) {
                return "i-Am (malformed)";
            }
        }
        // Other unconfirmed services are labelled by their enum value only, without decoding
        // parameters.
        return "unconfirmed-" + choice;
    }

    /**
     * Read and write requests are labelled with object and property; decode failures give a
     * (malformed) label instead of escaping into the APDU observer.
     */
    private static String describeConfirmed(final int serviceChoice, final byte[] parameters) {
        var choice = ConfirmedServiceChoice.valueOf(serviceChoice);
        if (choice == ConfirmedServiceChoice.READ_PROPERTY) {
            try {
                var read = ReadPropertyRequest.decode(DecodeBuffer.wrap(parameters));
                return "read-property " + describeObject(read.objectIdentifier())
                        + " " + read.propertyIdentifier();
            } catch (final RuntimeException e) {
                return "read-property (malformed)";
            }
        }
        if (choice == ConfirmedServiceChoice.WRITE_PROPERTY) {
            try {
                var write = WritePropertyRequest.decode(DecodeBuffer.wrap(parameters));
                return "write-property " + describeObject(write.objectIdentifier())
                        + " " + write.propertyIdentifier();
            } catch (final RuntimeException e) {
                return "write-property (malformed)";
            }
        }
        return "confirmed-" + choice;
    }

    /**
     * Formats an identifier as the object type's BACnet name, a colon and the instance number.
     */
    private static String describeObject(final ObjectIdentifier identifier) {
        return ObjectType.valueOf(identifier.objectType()).bacnetName()
                + ":" + identifier.instanceNumber();
    }

    /**
     * Builds and starts one simulated device on the given network. The observer is set before
     * start so the first traffic is logged, and monitoring starts on the application before the
     * local device starts. The returned SimDevice is what the shutdown hook later closes.
     */
    static SimDevice startDevice(final Network network, final int deviceId, final String name,
            final int vendorId, final SimPoints points, final String prefix) {
        var deviceObject = SimDeviceObjects.build(deviceId, name, vendorId, points, prefix);
        var localDevice = LocalDevice.builder().addTransport(network).build();
        // Log every APDU each device receives or sends.
        localDevice.setApduObserver(new LocalDevice.ApduObserver() {
            @Override
            public void onApduReceived(final Address source, final Apdu apdu) {
                LOG.info("RX {} <- {}", describeApdu(apdu), source);
            }

            @Override
            public void onApduSent(final Address destination, final Apdu apdu) {
                LOG.info("TX {} -> {}", describeApdu(apdu), destination);
            }
        });
        var app = new BacnetDeviceApplication(localDevice, deviceObject);
        app.startMonitoring(MONITOR_INTERVAL);
        localDevice.start();
        return new SimDevice(localDevice, app, deviceObject);
    }

    /**
     * Starts animation and console, then parks the calling thread on a latch that either the
     * console's quit action or the shutdown hook releases.
     */
    private static void runForever(final SimArgs args, final SimPoints points,
            final List<SimDevice> devices, final SharedSerialBus bus)
            throws InterruptedException {
        if (!args.flag("no-animate")) {
            // The animation period comes from --sim-interval-ms and defaults to 5000 ms;
            // --no-animate leaves the points unticked.
            points.startTicker(Duration.ofMillis(args.getInt(
                    "sim-interval-ms", (int) DEFAULT_SIM_INTERVAL.toMillis())));
        }
        var quit = new CountDownLatch(1);
        SimConsole console = null;
        if (!args.flag("no-repl")) {
            console = SimConsole.standard(points, quit::countDown);
            console.start();
        }
        // Effectively final copy of console, needed because the lambda below cannot capture the
        // reassigned variable; null when --no-repl was given.
        var running = console;
        // The hook thread is created unstarted because the runtime starts it itself at JVM
        // shutdown. It closes console, points, devices and lastly the bus, whose attachments the
        // devices use, then releases the latch.
        Runtime.getRuntime().addShutdownHook(Thread.ofVirtual()
                .name("bacnet-sim-shutdown").unstarted(() -> {
                    if (running != null) {
                        running.close();
                    }
                    points.close();
                    for (final var device : devices) {
                        device.close();
                    }
                    if (bus != null) {
                        bus.close();
                    }
                    quit.countDown();
                }));
        quit.await();
    }

    /**
     * A comma list in --stations wins over the single --station, which defaults to 5. Managers
     * must lie in 0-127 and subordinates in 0-254; e.g. "--stations 5, 6" gives [5, 6], and a
     * non-numeric entry throws NumberFormatException.
     */
    static int[] parseStations(final SimArgs args) {
        int[] stations;
        if (args.has("stations")) {
            var parts = args.get("stations", "").split(",");
            stations = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                stations[i] = Integer.parseInt(parts[i].trim());
            }
        } else {
            stations = new int[]{args.getInt("station", 5)};
        }
        var max = args.flag("subordinate") ? 254 : 127;
        for (final int station : stations) {
            if (station < 0 || station > max) {
                throw new IllegalArgumentException("MS/TP station " + station
                        + " out of range (0-" + max + ")");
            }
        }
        return stations;
    }

    /**
     * Explicit --device-ids must match the station count one to one; otherwise each id is
     * --device-id-base plus its station, e.g. base 77000 with stations [5, 6] gives [77005,
     * 77006].
     */
    static int[] parseDeviceIds(final SimArgs args, final int[] stations) {
        if (args.has("device-ids")) {
            var parts = args.get("device-ids", "").split(",");
            if (parts.length != stations.length) {
                throw new IllegalArgumentException("--device-ids count (" + parts.length
                        + ") must match --stations count (" + stations.length + ")");
            }
            var ids = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                ids[i] = Integer.parseInt(parts[i].trim());
            }
            return ids;
        }
        var base = args.getInt("device-id-base", DEFAULT_MSTP_DEVICE_ID_BASE);
        var ids = new int[stations.length];
        for (int i = 0; i < stations.length; i++) {
            ids[i] = base + stations[i];
        }
        return ids;
    }
}
