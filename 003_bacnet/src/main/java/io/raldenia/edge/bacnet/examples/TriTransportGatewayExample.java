/*
 * Runs one BACnet device, holding a single analog value, over BACnet/IP, MS/TP and BACnet/SC
 * transports at once, and serves JSON status over the JDK HTTP server. main turns the arguments
 * into a GatewayConfig, builds the three networks and hands them to startGateway. startGateway
 * starts the device and the HTTP server and returns a Gateway handle that owns both. main then
 * blocks on a latch until a shutdown hook has stopped that handle.
 */
package io.raldenia.edge.bacnet.examples;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.raldenia.edge.bacnet.obj.AnalogValueObject;
import io.raldenia.edge.bacnet.obj.BacnetDeviceApplication;
import io.raldenia.edge.bacnet.obj.DeviceObject;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.transport.Network;
import io.raldenia.edge.bacnet.transport.ip.IpNetwork;
import io.raldenia.edge.bacnet.transport.mstp.MstpNetwork;
import io.raldenia.edge.bacnet.transport.sc.ScConfig;
import io.raldenia.edge.bacnet.transport.sc.ScNetwork;
import io.raldenia.edge.bacnet.transport.sc.ScVmac;
import io.raldenia.edge.bacnet.transport.sc.security.ScPemCertificateSource;
import io.raldenia.edge.bacnet.type.enumerated.EngineeringUnits;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TriTransportGatewayExample {
	private static final Logger log = LoggerFactory.getLogger(TriTransportGatewayExample.class);

	private static final int DEFAULT_HTTP_PORT = 8080;
	private static final int DEFAULT_DEVICE_INSTANCE = 1000;
	private static final int DEFAULT_ANALOG_VALUE_INSTANCE = 1;

	private TriTransportGatewayExample() {
	}

	/**
	 * When parseArgs returns null it has already logged the reason, so main just returns without
	 * starting anything.
	 */
	public static void main(final String[] args) throws Exception {
		GatewayConfig config = parseArgs(args);
		if (config == null) {
			return;
		}

		IpNetwork ip = IpNetwork.builder()
			.bindAddress(config.ipAddress)
			.port(config.ipPort)
			.networkNumber(config.ipNetwork)
			.build();

		MstpNetwork mstp = MstpNetwork.builder()
			.portName(config.mstpPort)
			.station(config.mstpStation)
			.networkNumber(config.mstpNetwork)
			.build();

		ScNetwork sc = createScNetwork(config);

		Gateway gateway = startGateway(List.of(ip, mstp, sc), DEFAULT_DEVICE_INSTANCE, "Tri-Transport Gateway",
			config.httpAddress, config.httpPort);

		log.info("Tri-transport gateway started");
		log.info("  BACnet/IP:    {} network {}", ip.localAddress(), config.ipNetwork);
		log.info("  MS/TP:        {} network {}", mstp.localAddress(), config.mstpNetwork);
		log.info("  BACnet/SC:    {} network {}", sc.localAddress(), config.scNetwork);
		log.info("  HTTP:         http://{}:{}/health, http://{}:{}/networks",
			config.httpAddress, gateway.httpPort(), config.httpAddress, gateway.httpPort());

		// Block until JVM shutdown; the hook stops the gateway first.
		CountDownLatch runUntilInterrupted = new CountDownLatch(1);
		// The hook first stops the device and HTTP server, then counts down the latch; await below
		// would otherwise never return.
		Runtime.getRuntime().addShutdownHook(Thread.ofPlatform().unstarted(() -> {
			gateway.stop();
			runUntilInterrupted.countDown();
		}));
		runUntilInterrupted.await();
	}

	/**
	 * Accepts any non-empty network list, so callers can run fewer transports. Each network is
	 * added as a transport in list order. The device always gets analog value instance 1 named
	 * AV-1, starting at 42.0.
	 */
	public static Gateway startGateway(
		final List<Network> networks,
		final int deviceInstance,
		final String deviceName,
		final String httpAddress,
		final int httpPort) throws IOException {

		Objects.requireNonNull(networks, "networks cannot be null");
		if (networks.isEmpty()) {
			throw new IllegalArgumentException("At least one network must be provided");
		}

		DeviceObject deviceObject = new DeviceObject(
			deviceInstance,
			deviceName,
			260,
			"RALDENIA.io",
			"TriTransportGateway");

		AnalogValueObject analogValue = new AnalogValueObject(
			DEFAULT_ANALOG_VALUE_INSTANCE,
			"AV-1",
			42.0f,
			EngineeringUnits.NO_UNITS);
		deviceObject.addObject(analogValue);

		var builder = LocalDevice.builder();
		for (Network network : networks) {
			builder = builder.addTransport(network);
		}
		LocalDevice localDevice = builder.build();

		new BacnetDeviceApplication(localDevice, deviceObject);
		localDevice.start();

		HttpServer httpServer;
		// The device is already running here, so if the HTTP bind fails it is stopped before the
		// exception is rethrown; no transport is left running without a handle.
		try {
			httpServer = HttpServer.create(new InetSocketAddress(httpAddress, httpPort), 0);
		} catch (IOException | RuntimeException e) {
			localDevice.stop();
			throw e;
		}
		httpServer.createContext("/health", new HealthHandler(localDevice, deviceObject, analogValue));
		httpServer.createContext("/networks", new NetworksHandler(localDevice));
		// A null executor makes the server use its default executor.
		httpServer.setExecutor(null);
		httpServer.start();

		return new Gateway(localDevice, httpServer, analogValue);
	}

	/**
	 * The key and certificate file names are fixed to the name "node", the layout
	 * ScNodeProvisioner writes with its default --name. The signing and root certificates are the
	 * trust anchors. The VMAC and UUID are random on every start, so peers see a new identity
	 * after each restart.
	 */
	private static ScNetwork createScNetwork(final GatewayConfig config) {
		ScPemCertificateSource certSource = ScPemCertificateSource.fromFiles(
			config.scCertDir.resolve("node-key-pkcs8.pem"),
			config.scCertDir.resolve("node-cert.pem"),
			List.of(
				config.scCertDir.resolve("signing-cert.pem"),
				config.scCertDir.resolve("root-cert.pem")));

		ScConfig scConfig = ScConfig.builder()
			.setVmac(ScVmac.random())
			.setUuid(UUID.randomUUID())
			.setNetworkNumber(config.scNetwork)
			.setDirectConnectBindUri(config.scBindUri)
			.setDirectConnectEnabled(true)
			.setDirectConnectPeerUri(config.scPeerUri)
			.setCertificateSource(certSource)
			.setConnectionTimeoutMillis(10000L)
			.build();

		return new ScNetwork(scConfig);
	}

	/**
	 * Each flag takes the next argument only when one exists, so a flag given last, like a
	 * trailing "--ip-port", is skipped silently; unknown arguments are ignored too.
	 * Integer.parseInt is not caught, so a non-numeric value throws NumberFormatException out of
	 * main.
	 */
	private static GatewayConfig parseArgs(final String[] args) {
		GatewayConfig config = new GatewayConfig();
		config.ipAddress = InetAddress.getLoopbackAddress();
		config.ipPort = 47808;
		config.ipNetwork = 1;
		config.mstpStation = 1;
		config.mstpNetwork = 2;
		config.scNetwork = 3;
		config.httpPort = DEFAULT_HTTP_PORT;
		config.httpAddress = "0.0.0.0";

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if ("--ip-address".equals(arg) && i + 1 < args.length) {
				try {
					// getByName also resolves host names. A failure is logged and ends parsing
					// with null.
					config.ipAddress = InetAddress.getByName(args[++i]);
				} catch (Exception e) {
					log.error("Invalid IP address: {}", args[i]);
					return null;
				}
			} else if ("--ip-port".equals(arg) && i + 1 < args.length) {
				config.ipPort = Integer.parseInt(args[++i]);
			} else if ("--ip-network".equals(arg) && i + 1 < args.length) {
				config.ipNetwork = Integer.parseInt(args[++i]);
			} else if ("--mstp-port".equals(arg) && i + 1 < args.length) {
				config.mstpPort = args[++i];
			} else if ("--mstp-station".equals(arg) && i + 1 < args.length) {
				config.mstpStation = Integer.parseInt(args[++i]);
			} else if ("--mstp-network".equals(arg) && i + 1 < args.length) {
				config.mstpNetwork = Integer.parseInt(args[++i]);
			} else if ("--sc-cert-dir".equals(arg) && i + 1 < args.length) {
				config.scCertDir = Paths.get(args[++i]);
			} else if ("--sc-peer-uri".equals(arg) && i + 1 < args.length) {
				config.scPeerUri = URI.create(args[++i]);
			} else if ("--sc-bind-uri".equals(arg) && i + 1 < args.length) {
				config.scBindUri = URI.create(args[++i]);
			} else if ("--sc-network".equals(arg) && i + 1 < args.length) {
				config.scNetwork = Integer.parseInt(args[++i]);
			} else if ("--http-port".equals(arg) && i + 1 < args.length) {
				config.httpPort = Integer.parseInt(args[++i]);
			} else if ("--http-address".equals(arg) && i + 1 < args.length) {
				config.httpAddress = args[++i];
			}
		}

		// The checks run in this order, so only the first missing required option is reported.
		if (config.mstpPort == null) {
			log.error("Usage: TriTransportGatewayExample --mstp-port <serial-port> [--ip-port <port>] [--ip-network <n>] [--mstp-station <n>] [--mstp-network <n>] --sc-cert-dir <dir> --sc-peer-uri <uri> [--sc-bind-uri <uri>] [--sc-network <n>] [--http-address <ip>] [--http-port <port>]");
			return null;
		}
		if (config.scCertDir == null) {
			log.error("--sc-cert-dir is required");
			return null;
		}
		if (config.scPeerUri == null) {
			log.error("--sc-peer-uri is required");
			return null;
		}
		// With no bind URI given, the SC side listens on all interfaces with port 0.
		if (config.scBindUri == null) {
			config.scBindUri = URI.create("wss://0.0.0.0:0");
		}

		return config;
	}

	/**
	 * Returned by startGateway so tests or embedding code can stop the gateway and learn its real
	 * port and analog value id.
	 */
	public static final class Gateway {
		private final LocalDevice localDevice;
		private final HttpServer httpServer;
		private final AnalogValueObject analogValue;

		private Gateway(final LocalDevice localDevice, final HttpServer httpServer,
			final AnalogValueObject analogValue) {
			this.localDevice = localDevice;
			this.httpServer = httpServer;
			this.analogValue = analogValue;
		}

		public void stop() {
			localDevice.stop();
			// A delay of 0 closes the server without waiting for exchanges still in progress.
			httpServer.stop(0);
		}

		public int httpPort() {
			// Reads the bound address, so when port 0 was requested this gives the port actually
			// assigned.
			return httpServer.getAddress().getPort();
		}

		public ObjectIdentifier analogValueIdentifier() {
			return analogValue.objectIdentifier();
		}
	}

	private static final class GatewayConfig {
		private InetAddress ipAddress;
		private int ipPort;
		private int ipNetwork;
		private String mstpPort;
		private int mstpStation;
		private int mstpNetwork;
		private Path scCertDir;
		private URI scPeerUri;
		private URI scBindUri;
		private int scNetwork;
		private int httpPort;
		private String httpAddress;
	}

	/**
	 * Answers every request with 200, whatever the method or path under /health. The networks
	 * array holds the network number of each local address, in the order localAddresses returns
	 * them. For example, one address per transport with the default numbers gives
	 * {"status":"ok","device":1000,"analogValue":1,"networks":[1,2,3]}.
	 */
	private record HealthHandler(
		LocalDevice localDevice,
		DeviceObject deviceObject,
		AnalogValueObject analogValue) implements HttpHandler {
		@Override
		public void handle(final HttpExchange exchange) throws IOException {
			List<Integer> networks = localDevice.localAddresses().stream()
				.map(address -> address.networkNumber())
				.toList();
			String body = "{\"status\":\"ok\""
				+ ",\"device\":" + deviceObject.objectIdentifier().instanceNumber()
				+ ",\"analogValue\":" + analogValue.objectIdentifier().instanceNumber()
				+ ",\"networks\":[" + networks.stream().map(String::valueOf)
					.collect(Collectors.joining(",")) + "]}";
			sendJson(exchange, 200, body);
		}
	}

	/**
	 * Each entry is "network:mac" with the MAC in lowercase hex, for example "3:0a1b2c3d4e5f" for
	 * a six-byte SC VMAC on network 3.
	 */
	private record NetworksHandler(LocalDevice localDevice) implements HttpHandler {
		@Override
		public void handle(final HttpExchange exchange) throws IOException {
			String addresses = localDevice.localAddresses().stream()
				.map(address -> "\"" + address.networkNumber() + ":"
					+ bytesToHex(address.macAddress().bytes()) + "\"")
				.collect(Collectors.joining(","));
			String body = "{\"networks\":[" + addresses + "]}";
			sendJson(exchange, 200, body);
		}
	}

	/**
	 * Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and not "ffffffff". Each
	 * byte always takes two digits, and an empty array gives "".
	 */
	private static String bytesToHex(final byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The content length is the UTF-8 byte count, not the character count, so non-ASCII text is
	 * not cut short. Closing the body stream in try-with-resources completes the exchange.
	 */
	private static void sendJson(final HttpExchange exchange, final int status, final String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
