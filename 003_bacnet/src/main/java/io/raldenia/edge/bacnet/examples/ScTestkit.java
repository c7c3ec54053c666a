package io.raldenia.edge.bacnet.examples;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single entry point for the BACnet/SC test tools; dispatches to the
 * subcommand's {@code main}:
 *
 * <pre>
 * java -jar bacnet-sc-testkit.jar &lt;command&gt; [args...]
 *   gencerts   root CA, signing CA and named node key/cert pairs (PEM)
 *   sign       signs a CSR with the lab signing CA
 *   hub        BACnet/SC hub
 *   enroll     RFC 7030 provisioning against a hub's EST endpoint
 *   node       simulated BACnet/SC field device
 * </pre>
 */
public final class ScTestkit {
	private static final Logger log = LoggerFactory.getLogger(ScTestkit.class);

	private ScTestkit() {}

	/**
	 * Dispatches to the named subcommand's {@code main}.
	 *
	 * @param args the subcommand followed by its own options (see the class doc)
	 */
	public static void main(final String[] args) throws Exception {
		if (args.length == 0 || isHelpRequest(args)) {
			usage();
			return;
		}
		String[] rest = Arrays.copyOfRange(args, 1, args.length);
		switch (args[0]) {
			case "gencerts" -> ScCertificateGenerator.main(rest);
			case "sign" -> ScCsrSigner.main(rest);
			case "hub" -> ScHubExample.main(rest);
			case "enroll" -> ScNodeProvisioner.main(rest);
			case "node" -> ScNodeDeviceExample.main(rest);
			default -> usage();
		}
	}

	/**
	 * True when the first argument is {@code help}, {@code --help} or
	 * {@code -h}, or when exactly a subcommand followed by one of those is
	 * given. A help request then does not fall through to a subcommand, whose
	 * {@code main()} may start long-lived services.
	 */
	static boolean isHelpRequest(final String[] args) {
		if (isHelpFlag(args[0])) {
			return true;
		}
		return args.length == 2 && isSubcommand(args[0]) && isHelpFlag(args[1]);
	}

	private static boolean isSubcommand(final String arg) {
		return switch (arg) {
			case "gencerts", "sign", "hub", "enroll", "node" -> true;
			default -> false;
		};
	}

	private static boolean isHelpFlag(final String arg) {
		return "help".equals(arg) || "--help".equals(arg) || "-h".equals(arg);
	}

	private static void usage() {
		log.info("{}", usageText());
	}

	/** The dispatcher's usage text. */
	static String usageText() {
		return """
			Usage: java -jar bacnet-sc-testkit.jar <command> [args...]
			Commands:
			  gencerts [--days 365] [--openssl openssl] <output-dir> <node-name>
			      Generate root CA, signing CA and a node key/cert pair (PEM).
			      An existing CA in <output-dir> is reused; a rerun regenerates only
			      the named node's key+cert (a node still using the old key stops
			      connecting — mint again or redistribute).
			  sign --cert-dir <dir> --csr < file> [--out < file>] [--days 365] [--openssl openssl]
			      Sign a CSR with the lab signing CA (copies the CSR's SAN extensions).
			      --out defaults to <cert-dir>/<csr-basename>-cert.pem.
			  hub --cert-dir <dir> [--wss-bind wss://0.0.0.0:47809] [--http-port 8080]
			      Run a BACnet/SC hub (expects hub-key-pkcs8.pem / hub-cert.pem + CA PEMs).
			      Also serves RFC 7030 EST enrollment on the HTTP port when
			      signing-cert.pem / signing-key.pem are present (/.well-known/est/*).
			      WARNING: the admin/EST HTTP binds 0.0.0.0 unauthenticated — lab use
			      only; restrict exposure with a firewall.
			  enroll --est <url> [--est-user <u> --est-pass <p>]
			         [--est-trust <pem> | --est-insecure] [--out sc-certs]
			         [--name node] [--device-id 555002] [--san <s>]... [--reenroll]
			      RFC 7030 bootstrap — cacerts + simpleenroll against an edge/cloud
			      hub EST endpoint; writes the cert layout 'node' consumes.
			      --est-trust is optional when the endpoint uses a public CA.
			  node [--est <url> --est-user <u> --est-pass <p>
			        [--est-trust <pem> | --est-insecure] [--san <s>]... [--reenroll]]
			       --cert-dir <dir> (--hub <wss-uri> | --direct <wss-peer> | --direct-bind <wss>)
			       [--name node] [--device-id 555002] [--network 7] [--vmac <12-hex>]
			       [--failover <wss-uri>] [--direct-accept <wss-uri>]...
			       [--sim-interval-ms 10000]
			      Run a simulated BACnet/SC field device joining the hub; --est
			      enrolls first (default cert dir sc-certs when --cert-dir omitted).
			      Without --vmac the generated identity persists in
			      <cert-dir>/<name>-identity.properties across restarts.
			""";
	}
}
