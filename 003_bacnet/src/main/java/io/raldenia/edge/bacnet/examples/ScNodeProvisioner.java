package io.raldenia.edge.bacnet.examples;

import io.raldenia.edge.bacnet.pki.CsrBuilder;
import io.raldenia.edge.bacnet.pki.EstClient;
import io.raldenia.edge.bacnet.pki.PemUtils;
import io.raldenia.edge.bacnet.pki.PkiException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enrolls a BACnet/SC node's operational certificate via RFC 7030 EST against
 * a hub's EST endpoint and writes the on-disk layout {@link ScNodeDeviceExample}
 * consumes:
 * {@code root-cert.pem} + {@code signing-cert.pem} (EST {@code cacerts} trust
 * root, both slots) and {@code <name>-key-pkcs8.pem} + {@code <name>-cert.pem}
 * (the server-issued operational certificate and the locally generated key).
 *
 * <p>The CSR is generated in-process via {@link CsrBuilder#forBacnetScDevice}.
 *
 * <p>Usage: {@code java -jar bacnet-sc-testkit.jar enroll --est <url> [options]}
 * where {@code <url>} is the EST base.
 */
public final class ScNodeProvisioner {
	private static final Logger log = LoggerFactory.getLogger(ScNodeProvisioner.class);

	private static final Duration EST_TIMEOUT = Duration.ofSeconds(30);

	private ScNodeProvisioner() {}

	/** Parses the options and enrolls; exits with status 1 when {@code --est} is missing. */
	public static void main(final String[] args) throws Exception {
		Cli cli = Cli.parse(args);
		if (cli == null) {
			log.error("Usage: ScNodeProvisioner --est <url> [--est-user <u> --est-pass <p>] [--est-trust <pem> | --est-insecure] [--out <dir>] [--name <node>] [--device-id <n>] [--san <name-or-ip>]... [--reenroll]");
			System.exit(1);
			return;
		}
		provision(cli);
	}

	/** Runs enrollment for the parsed CLI and returns the output dir; throws on EST or I/O failure. */
	static Path provision(final Cli cli) throws Exception {
		SSLContext estTls = cli.trustPem != null
			? pinnedTrust(cli.trustPem)
			: cli.insecure ? trustAll() : defaultContext();
		Optional<String> auth = basicAuth(cli.user, cli.pass);
		EstClient client = new EstClient(cli.estUrl,
			Optional.ofNullable(estTls), auth, EST_TIMEOUT);

		// cacerts first; both trust slots get the same chain.
		List<X509Certificate> caChain = client.cacerts().join();
		Files.createDirectories(cli.out);
		PemUtils.writeCertificateChain(cli.out.resolve("root-cert.pem"), caChain);
		PemUtils.writeCertificateChain(cli.out.resolve("signing-cert.pem"), caChain);
		log.info("EST cacerts: {} CA cert(s) \u2192 root-cert.pem/signing-cert.pem", caChain.size());

		List<String> sans = new ArrayList<>(cli.sans);
		if (sans.isEmpty()) {
			sans.add("localhost");
			sans.add("127.0.0.1");
		}
		CsrBuilder csr = CsrBuilder.forBacnetScDevice(cli.deviceId,
			new X500Name("CN=" + cli.name + "-sc-node"), sans);
		PKCS10CertificationRequest request = csr.build();

		List<X509Certificate> issued = cli.reenroll
			? client.reenroll(request).join() : client.enroll(request).join();
		if (issued.isEmpty()) {
			throw new PkiException("EST server returned an empty certificate chain");
		}
		PemUtils.writePrivateKey(cli.out.resolve(cli.name + "-key-pkcs8.pem"),
			csr.keyPair().getPrivate());
		PemUtils.writeCertificateChain(cli.out.resolve(cli.name + "-cert.pem"), issued);
		log.info("EST {}: issued cert CN={} serial={} \u2192 {}-cert.pem",
			cli.reenroll ? "simplereenroll" : "simpleenroll",
			issued.get(0).getSubjectX500Principal(), issued.get(0).getSerialNumber(), cli.name);
		return cli.out;
	}

	/**
	 * Provision-on-boot helper: true ⇔ {@code dir} already holds a
	 * {@code <name>-key-pkcs8.pem} + {@code <name>-cert.pem} pair whose
	 * certificate is currently valid (not within five minutes of expiry).
	 * A missing or expiring pair means the example should enroll (or
	 * re-enroll) before building the transport.
	 */
	static boolean hasUsableCertificate(final Path dir, final String name) {
		if (dir == null) {
			return false;
		}
		Path key = dir.resolve(name + "-key-pkcs8.pem");
		Path cert = dir.resolve(name + "-cert.pem");
		if (!Files.isRegularFile(key) || !Files.isRegularFile(cert)) {
			return false;
		}
		try {
			X509Certificate leaf = PemUtils.readCertificate(cert);
			leaf.checkValidity();
			Instant margin = Instant.now().plus(Duration.ofMinutes(5));
			return leaf.getNotAfter().toInstant().isAfter(margin);
		} catch (CertificateException | RuntimeException e) {
			return false;
		}
	}

	/** TLS context trusting only the CA certificates in {@code caPem}, for the EST endpoint. */
	static SSLContext pinnedTrust(final Path caPem) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<X509Certificate> certs = new ArrayList<>();
		for (Certificate cert : factory.generateCertificates(
				new ByteArrayInputStream(Files.readAllBytes(caPem)))) {
			certs.add((X509Certificate) cert);
		}
		if (certs.isEmpty()) {
			throw new PkiException("No certificates in " + caPem);
		}
		KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
		anchors.load(null);
		for (int i = 0; i < certs.size(); i++) {
			anchors.setCertificateEntry("ca-" + i, certs.get(i));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(
			TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(anchors);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), new SecureRandom());
		return ctx;
	}

	/** Dev/lab: trust-all for the EST channel, loudly logged. */
	static SSLContext trustAll() throws Exception {
		log.warn("--est-insecure: TLS verification DISABLED for the EST channel — dev/lab use only, never for real enrollments");
		X509TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(final X509Certificate[] chain, final String authType) {}
			public void checkServerTrusted(final X509Certificate[] chain, final String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { tm }, new SecureRandom());
		return ctx;
	}

	private static SSLContext defaultContext() {
		// No custom context: the EST client is handed an empty Optional.
		return null;
	}

	static Optional<String> basicAuth(final String user, final String pass) {
		if (user == null || pass == null) {
			return Optional.empty();
		}
		String token = Base64.getEncoder()
			.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
		return Optional.of("Basic " + token);
	}

	/** Parsed CLI options. */
	static final class Cli {
		String estUrl;
		String user;
		String pass;
		Path trustPem;
		boolean insecure;
		Path out = Paths.get("sc-certs");
		String name = "node";
		long deviceId = 555002L;
		List<String> sans = new ArrayList<>();
		boolean reenroll;

		/** Returns null when {@code --est} is missing; prints nothing. */
		static Cli parse(final String... args) {
			Cli cli = new Cli();
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
					case "--est" -> cli.estUrl = normalizeBase(args[++i]);
					case "--est-user" -> cli.user = args[++i];
					case "--est-pass" -> cli.pass = args[++i];
					case "--est-trust" -> cli.trustPem = Paths.get(args[++i]);
					case "--est-insecure" -> cli.insecure = true;
					case "--out" -> cli.out = Paths.get(args[++i]);
					case "--name" -> cli.name = args[++i];
					case "--device-id" -> cli.deviceId = Long.parseLong(args[++i]);
					case "--san" -> cli.sans.add(args[++i]);
					case "--reenroll" -> cli.reenroll = true;
					default -> { }
				}
			}
			return cli.estUrl == null ? null : cli;
		}

		private static String normalizeBase(final String raw) {
			String url = raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
			return url.contains("/.well-known/est") ? url : url + "/.well-known/est";
		}
	}
}
