package io.raldenia.edge.bacnet.examples;

import io.raldenia.edge.bacnet.pki.BacnetCertificateAuthority;
import io.raldenia.edge.bacnet.pki.CsrBuilder;
import io.raldenia.edge.bacnet.pki.PemUtils;
import io.raldenia.edge.bacnet.transport.sc.ScAdminBasicAuthenticator;
import io.raldenia.edge.bacnet.transport.sc.ScConfig;
import io.raldenia.edge.bacnet.transport.sc.ScHubAdminServer;
import io.raldenia.edge.bacnet.transport.sc.ScHubRegistry;
import io.raldenia.edge.bacnet.transport.sc.ScNetwork;
import io.raldenia.edge.bacnet.transport.sc.ScVmac;
import io.raldenia.edge.bacnet.transport.sc.security.ScPemCertificateSource;
import io.raldenia.edge.bacnet.transport.sc.security.ScTlsContext;
import io.raldenia.edge.bacnet.transport.sc.websocket.ScWebSocketLimits;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud BACnet/SC hub (a BACnet/SC Hub Function) for the RALDENIA platform.
 *
 * <p>Runs the hub over WSS with a CA-issued operational certificate kept in the certificate
 * directory, and an admin HTTPS server for CSR enrollment, certificate revocation and the hub
 * registry. Revocations are persisted in the published CRL and restored on start.
 */
public final class ScCloudHubApp {

    private static final Logger log = LoggerFactory.getLogger(ScCloudHubApp.class);

    // Validity of each published CRL and how often it is republished.
    private static final Duration CRL_LIFETIME = Duration.ofDays(7);

    private static final Duration CRL_REPUBLISH_INTERVAL = Duration.ofHours(24);

    // Renew the hub's own certificate once it is within this window of expiry.
    private static final Duration HUB_CERT_RENEWAL_WINDOW = Duration.ofDays(30);

    private ScCloudHubApp() {}

    public static void main(final String[] args) throws Exception {
        Path caDir = Path.of(env("SC_HUB_CA_DIR", "/run/raldenia-ca"));      // CA key, CA cert and trust files
        Path certDir = Path.of(env("SC_HUB_CERT_DIR", "/data/bacnet-certs")); // hub key, cert and CRL
        int wssPort = envInt("SC_HUB_WSS_PORT", 47809);
        int estPort = envInt("SC_HUB_EST_PORT", 8880);
        int deviceInstance = envInt("SC_HUB_DEVICE_INSTANCE", 0);

        // A pod ordinal > 0 is a warm-standby replica: it uses the standby FQDN (falling back to
        // SC_HUB_FQDN) and no EST FQDN.
        boolean standby = podOrdinal() > 0;
        String fqdn = standby ? env("SC_HUB_STANDBY_FQDN", env("SC_HUB_FQDN", "")) : env("SC_HUB_FQDN", "");
        String estFqdn = standby ? "" : env("SC_HUB_EST_FQDN", "");
        if (standby) {
            log.info("Pod ordinal >0 — running as warm-standby replica, fqdn={}", fqdn);
        }

        // The CA that signs the hub certificate and enrolled device certificates.
        X509Certificate caCert = PemUtils.readCertificate(caDir.resolve("ca-cert.pem"));
        PrivateKey caKey = PemUtils.readPrivateKey(caDir.resolve("ca-key.pem"));
        // The key pair pairs the certificate's public key with the loaded private key. Nothing
        // here checks that the two match.
        BacnetCertificateAuthority ca = new BacnetCertificateAuthority(new KeyPair(caCert.getPublicKey(), caKey), caCert);

        // Hub operational certificate, re-issued only when within 30 days of expiry.
        Files.createDirectories(certDir);

        // Restore earlier revocations from the existing hub-crl.pem before publishing a new CRL,
        // so a restart does not drop them.
        restoreRevocations(ca, certDir.resolve("hub-crl.pem"));

        // Only expiry triggers re-issue. A changed fqdn or estFqdn is picked up at the next
        // renewal.
        issueHubCertIfNeeded(ca, certDir, deviceInstance, fqdn, estFqdn);

        // Publish a fresh CRL; the certificate source loads it with the hub key, cert and trust files.
        publishCrl(ca, certDir);

        // All four inputs exist at this point: the CRL was just written, and the hub cert and key
        // were written now or by an earlier start.
        ScPemCertificateSource certSource = ScPemCertificateSource
            .fromFiles(
                certDir.resolve("hub-key.pem"), certDir.resolve("hub-cert.pem"), trustFilesFor(caDir),
                certDir.resolve("hub-crl.pem")
            );

        // Disable server-side TLS session tickets.
        System.setProperty("jdk.tls.server.enableSessionTicketExtension", "false");

        // BACnet/SC connection limits, tunable via environment variables.
        ScWebSocketLimits limits = ScWebSocketLimits.DEFAULT
            .withMaxConnections(envInt("SC_HUB_MAX_CONNECTIONS", 512))
            .withMaxPendingConnections(envInt("SC_HUB_MAX_PENDING", 64))
            .withConnectRatePerSecondPerIp(envInt("SC_HUB_CONNECT_RATE_PER_IP", 10))
            .withConnectRatePerSecondGlobal(envInt("SC_HUB_CONNECT_RATE_GLOBAL", 100));

        // The VMAC and UUID are random, so the hub gets a new identity on every start.
        ScConfig config = ScConfig
            .builder()
            .setVmac(ScVmac.random())
            .setUuid(UUID.randomUUID())
            .setHubFunctionEnabled(true)
            .setHubFunctionBindUri(URI.create("wss://" + env("SC_HUB_WSS_BIND_ADDRESS", "0.0.0.0") + ":" + wssPort))
            .setCertificateSource(certSource)
            .setConnectionTimeoutMillis(10_000)
            .setWebSocketLimits(limits)
            .build();

        ScNetwork network = new ScNetwork(config);
        network.start(); // binds wssPort
        ScHubAdminServer admin;
        try {
            // start is followed by polling because the port is read from serverPort. The wait gives up
            // after 200 × 25 ms, about 5 s.
            waitForServerPort(network);

            // Basic-auth credentials for the admin server, from environment or mounted files.
            // Fails fast if no admin password is configured.
            String adminUser = envOrFile("SC_HUB_ADMIN_USER", caDir.resolve("admin-user"), "hub-admin");
            // Unlike the user name, the password has no default, so null means neither source supplied
            // one.
            String adminPass = envOrFile("SC_HUB_ADMIN_PASS", caDir.resolve("admin-pass"), null);
            if (adminPass == null) {
                throw new IllegalStateException(
                    "No admin credential — set SC_HUB_ADMIN_PASS or mount admin-pass in " + caDir);
            }
            // The admin HTTPS server uses the hub certificate and trust files.
            SSLContext sslContext = ScTlsContext.fromSource(certSource, "TLSv1.3", false).sslContext();

            // Optional bind address for the admin/enrollment server; unset passes no address.
            String estBind = env("SC_HUB_EST_BIND_ADDRESS", "");
            // A null address is passed when the variable is unset or blank.
            InetAddress estBindAddress = estBind.isEmpty() ? null : InetAddress.getByName(estBind);

            // The suppliers read the registry and certificate source from the network each time they
            // are used, not once.
            admin = new ScHubAdminServer(
                network::hubRegistry, network::certificateSource,
                serial -> revokeAndRepublish(ca, certDir, network, serial), // revoke + publish + push the fresh CRL live
                () -> ca, estPort, sslContext,
                new ScAdminBasicAuthenticator("raldenia-sc-hub", adminUser, adminPass), estBindAddress);
            // Enrollment stays open by default; SC_HUB_ENROLLMENT_MODE=window starts with it closed.
            admin.enrollmentWindowMinutes(envInt("SC_HUB_ENROLLMENT_WINDOW_MINUTES", 30));
            String enrollmentMode = env("SC_HUB_ENROLLMENT_MODE", "always");
            admin.openEnrollment(Duration.ofDays(36_500)); // open with no practical closing time; "window" closes it below
            // Matching is case-insensitive. Any unknown value falls back to always-open enrollment.
            if ("window".equalsIgnoreCase(enrollmentMode)) {
                admin.closeEnrollment();
            } else if (!"always".equalsIgnoreCase(enrollmentMode)) {
                log.warn("Unknown SC_HUB_ENROLLMENT_MODE={} — defaulting to always-open enrollment", enrollmentMode);
            }
            admin.start(); // serves on estPort
        } catch (Exception e) {
            // The hub listener is released, so a start that fails here lets the process exit.
            network.stop();
            throw e;
        }

        // Republish the CRL periodically so it never expires, and push it to the live hub listener.
        Thread crlRefresh = Thread.ofVirtual().name("sc-hub-crl-refresh").start(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(CRL_REPUBLISH_INTERVAL.toMillis());
                    // If no live hub listener takes the CRL, it applies only on the next hub start.
                    if (!network.refreshRevocation(List.of(publishCrl(ca, certDir)))) {
                        log.warn("Scheduled CRL republish wrote hub-crl.pem but no live hub listener took it — "
                            + "new CRL applies on next hub start");
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    log.error("Scheduled CRL republish failed", e);
                }
            }
        });

        log.info("raldenia-sc-hub ready — WSS :{} EST https://:{} fqdn={} est={}",
            network.serverPort(), admin.port(), fqdn, estFqdn);
        // main blocks here until the shutdown hook stops the CRL thread, then the admin server,
        // then the network.
        CountDownLatch run = new CountDownLatch(1);
        Runtime.getRuntime()
            .addShutdownHook(Thread.ofPlatform().unstarted(() -> {
                crlRefresh.interrupt();
                admin.stop();
                network.stop();
                run.countDown();
            }));
        run.await();
    }

    // --- hub certificate + CRL ----------------------------------------------

    /**
     * Issues a hub operational certificate unless the one on disk stays valid beyond
     * {@code HUB_CERT_RENEWAL_WINDOW}.
     *
     * <p>The SANs are 127.0.0.1, localhost and the configured WSS and EST hostnames.
     */
    static void issueHubCertIfNeeded(
        final BacnetCertificateAuthority ca,
        final Path certDir,
        final int deviceInstance,
        final String fqdn,
        final String estFqdn
    ) throws Exception {
        Path certFile = certDir.resolve("hub-cert.pem");
        Path keyFile = certDir.resolve("hub-key.pem");
        if (Files.exists(certFile) && Files.exists(keyFile)) {
            X509Certificate existing = PemUtils.readCertificate(certFile);
            // The existing cert is reused only if notAfter is more than 30 days ahead. A cert with
            // 45 days left is kept; one with 20 days left is re-issued.
            if (existing.getNotAfter().toInstant().isAfter(Instant.now().plus(HUB_CERT_RENEWAL_WINDOW))) {
                return; // existing hub cert is valid beyond the renewal window — reuse it
            }
            log.info("Hub cert expires within {}d — re-issuing", HUB_CERT_RENEWAL_WINDOW.toDays());
        }

        List<String> sans = new ArrayList<>(List.of("127.0.0.1", "localhost"));
        for (String host : new String[] { fqdn, estFqdn }) {
            if (host != null && !host.isBlank() && !sans.contains(host)) {
                sans.add(host);
            }
        }

        CsrBuilder csr = CsrBuilder
            .forBacnetScDevice(deviceInstance, new X500Name("CN=raldenia-cloud-hub-" + deviceInstance), sans);
        X509Certificate cert = ca.sign(csr.build(), csr.profile());
        // Each issuance creates a new key pair, and both hub-key.pem and hub-cert.pem are
        // replaced.
        Files.writeString(keyFile, PemUtils.toPem(csr.keyPair().getPrivate()));
        PemUtils.writeCertificateChain(certFile, List.of(cert));
        log.info("Issued hub operational certificate serial={} sans={}", cert.getSerialNumber(), sans);
    }

    /**
     * Returns the trust roots: {@code ca-cert.pem} plus every {@code trust-*.pem} directly in the
     * CA directory (non-recursive).
     */
    static List<Path> trustFilesFor(final Path caDir) throws IOException {
        List<Path> files = new ArrayList<>(List.of(caDir.resolve("ca-cert.pem")));
        // The glob matches direct children only, in no set order. ca-cert.pem always stays first.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(caDir, "trust-*.pem")) {
            stream.forEach(files::add);
        }
        return files;
    }

    /** Signs the current revocation set into a CRL valid for {@code CRL_LIFETIME} and writes it to hub-crl.pem. */
    static X509CRL publishCrl(final BacnetCertificateAuthority ca, final Path certDir) throws Exception {
        // The CRL is built from the CA's in-memory revocation set, so restoreRevocations must run
        // before the first publish at start.
        X509CRL crl = ca.generateCrl(Instant.now().plus(CRL_LIFETIME));
        PemUtils.writeCrl(certDir.resolve("hub-crl.pem"), crl);
        return crl;
    }

    /**
     * Revokes a serial number, disconnects any connected peer using it, re-publishes the CRL and
     * pushes it into {@code network}'s live hub listener. Returns whether a live listener took it;
     * if none did, the CRL lands on disk only and applies from the next hub start.
     */
    static boolean revokeAndRepublish(final BacnetCertificateAuthority ca, final Path certDir, final ScNetwork network,
        final BigInteger serial) {
        // The serial stays revoked in memory even if publishing fails below. A later publish, such
        // as the scheduled one, carries it.
        ca.revoke(serial);
        // Peers are disconnected before the CRL is published, so this happens even when publishing
        // fails.
        disconnectRevokedPeer(network, serial);
        try {
            X509CRL crl = publishCrl(ca, certDir);
            if (network.refreshRevocation(List.of(crl))) {
                return true;
            }
            log.warn("Revoked serial {} — CRL republished to disk but no running hub listener received it; "
                + "the revocation takes effect on the next hub start", serial);
            return false;
        } catch (Exception e) {
            log.error("Failed to republish CRL after revoking serial {}", serial, e);
            return false;
        }
    }

    /** Reloads revoked serials from the existing CRL into the CA so they persist across restarts. */
    static void restoreRevocations(final BacnetCertificateAuthority ca, final Path crlFile) {
        // No file means nothing has been revoked before, so there is nothing to restore.
        if (!Files.exists(crlFile)) {
            return;
        }
        try {
            Set<? extends X509CRLEntry> revoked = PemUtils.readCrl(crlFile).getRevokedCertificates();
            // X509CRL returns null, not an empty set, when the CRL has no entries.
            if (revoked == null || revoked.isEmpty()) {
                return;
            }
            for (X509CRLEntry entry : revoked) {
                ca.revoke(entry.getSerialNumber());
            }
            log.info("Restored {} revoked serial(s) from {}", revoked.size(), crlFile);
        } catch (Exception e) {
            // Start is aborted so the publish that follows does not overwrite hub-crl.pem with a
            // list that lacks the revocations that could not be read here.
            throw new IllegalStateException("Failed to restore revocations from " + crlFile, e);
        }
    }

    private static void disconnectRevokedPeer(final ScNetwork network, final BigInteger serial) {
        ScHubRegistry registry = network.hubRegistry();
        if (registry == null) {
            return;
        }
        // The registry holds serials as hex text, compared case-insensitively; serial 255 becomes
        // "ff".
        String serialHex = serial.toString(16);
        for (ScHubRegistry.HubPeer peer : registry.snapshot()) {
            if (peer.certSerial() != null && serialHex.equalsIgnoreCase(peer.certSerial())
                && registry.deregister(peer.vmac())) {
                log.info("Disconnected revoked SC node {} (serial={})", peer.vmac(), serialHex);
            }
        }
    }

    private static void waitForServerPort(final ScNetwork network) {
        for (int i = 0; i < 200; i++) {
            if (network.serverPort() > 0) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for WSS server");
            }
        }
        throw new IllegalStateException("SC hub did not bind to a port");
    }

    /**
     * Pod ordinal parsed from the trailing number of POD_NAME or HOSTNAME (e.g. hub-2 → 2).
     * Returns {@code -1} when no trailing ordinal is present, treated as the primary.
     */
    static int podOrdinal() {
        String pod = Optional.ofNullable(System.getenv("POD_NAME"))
            .orElseGet(() -> Optional.ofNullable(System.getenv("HOSTNAME")).orElse(""));
        // "hub-2" gives 2; "hub", "hub-" and "hub-x" give -1. An empty POD_NAME is used as is and
        // does not fall back to HOSTNAME.
        int dash = pod.lastIndexOf('-');
        if (dash < 0 || dash == pod.length() - 1) {
            return -1;
        }
        try {
            return Integer.parseInt(pod.substring(dash + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String env(final String key, final String defaultValue) {
        String value = System.getenv(key);
        // A blank value counts as unset, and set values are trimmed.
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    private static int envInt(final String key, final int defaultValue) {
        try {
            // An unparsable value falls back to the default without a warning. Ranges are not
            // checked.
            return Integer.parseInt(env(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Resolve a credential from an env var, a mounted file, or a default. */
    private static String envOrFile(final String envKey, final Path file, final String defaultValue) throws Exception {
        // The environment variable wins over the file. File contents are trimmed, and an empty
        // file falls through to the default.
        String value = System.getenv(envKey);
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        if (Files.exists(file)) {
            String contents = Files.readString(file).trim();
            if (!contents.isEmpty()) {
                return contents;
            }
        }
        return defaultValue;
    }
}
