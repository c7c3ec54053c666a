package io.raldenia.edge.bacnet.examples;

import io.raldenia.edge.bacnet.pki.BacnetCertificateAuthority;
import io.raldenia.edge.bacnet.pki.PemUtils;
import io.raldenia.edge.bacnet.transport.sc.ScConfig;
import io.raldenia.edge.bacnet.transport.sc.ScHubAdminServer;
import io.raldenia.edge.bacnet.transport.sc.ScNetwork;
import io.raldenia.edge.bacnet.transport.sc.ScVmac;
import io.raldenia.edge.bacnet.transport.sc.security.ScPemCertificateSource;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable example that starts a BACnet/SC hub (secure WebSocket). The hub presents
 * {@code hub-cert.pem}, trusts {@code signing-cert.pem} and {@code root-cert.pem}, and exposes its
 * admin and EST (RFC 7030) HTTP endpoints on a single port. EST enrollment is backed by the
 * certificate authority ({@code signing-cert.pem}/{@code signing-key.pem}) when present.
 * <p>
 * Usage:
 * <pre>{@code
 * java -cp ... ScHubExample --cert-dir sc-certs [--wss-bind wss://0.0.0.0:47809] [--http-port 8080]
 * }</pre>
 *
 * @see ScNodeDeviceExample
 * @see BacnetCertificateAuthority
 */
public final class ScHubExample {

    private static final Logger log = LoggerFactory.getLogger(ScHubExample.class);
    private static final URI DEFAULT_WSS_BIND = URI.create("wss://0.0.0.0:47809");
    private static final int DEFAULT_HTTP_PORT = 8080;

    private ScHubExample() {
    }

    public static void main(final String[] args)
            throws Exception {
        Path certDir = null;
        URI wssBind = DEFAULT_WSS_BIND;
        int httpPort = DEFAULT_HTTP_PORT;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Unknown arguments are ignored, and a trailing option with no value is skipped
            // silently rather than failing.
            if ("--cert-dir".equals(arg) && i + 1 < args.length) {
                certDir = Paths.get(args[++i]);
            } else if ("--wss-bind".equals(arg) && i + 1 < args.length) {
                wssBind = URI.create(args[++i]);
            } else if ("--http-port".equals(arg) && i + 1 < args.length) {
                httpPort = Integer.parseInt(args[++i]);
            }
        }

        if (certDir == null) {
            log.error("Usage: ScHubExample --cert-dir <dir> [--wss-bind <uri>] [--http-port <port>]");
            System.exit(1);
            return;
        }

        Hub hub = startHub(certDir, wssBind, httpPort);

        log.info("BACnet/SC hub listening on wss://{}:{} with HTTP on port {}", wssBind.getHost(), hub.wssPort(),
                hub.httpPort());
        log.info("Admin endpoints: /health, /connections, /connections/{vmac}/disconnect, /certificates/trust, /certificates/revoke, /certificates/crl, /csr");
        if (hub.estEnabled()) {
            log.info("EST endpoints (RFC 7030): http://<host>:{}/.well-known/est/cacerts | /simpleenroll | /simplereenroll", hub.httpPort());
            log.info("Console 'EST server' value: http://<host>:{}/.well-known/est (bare /cacerts, /simpleenroll, /simplereenroll aliases also served)", hub.httpPort());
        }

        CountDownLatch runUntilInterrupted = new CountDownLatch(1);
        Runtime.getRuntime()
                .addShutdownHook(Thread.ofPlatform().unstarted(() -> {
                    hub.stop();
                    runUntilInterrupted.countDown();
                }));
        runUntilInterrupted.await();
    }

    /**
     * Starts the hub: an {@link ScNetwork} in hub-function mode plus its
     * {@link ScHubAdminServer}. Callers own the returned handle and must {@link Hub#stop()} it.
     */
    public static Hub startHub(final Path certDir, final URI wssBind, final int httpPort) {
        Objects.requireNonNull(certDir, "certDir cannot be null");
        // The hub presents hub-cert.pem with its PKCS#8 key and trusts both the signing and the
        // root certificate.
        ScPemCertificateSource certSource = ScPemCertificateSource.fromFiles(
                certDir.resolve("hub-key-pkcs8.pem"),
                certDir.resolve("hub-cert.pem"),
                List.of(certDir.resolve("signing-cert.pem"), certDir.resolve("root-cert.pem")));

        ScConfig config = ScConfig.builder()
                .setVmac(ScVmac.random())
                .setUuid(UUID.randomUUID())
                .setHubFunctionEnabled(true)
                .setHubFunctionBindUri(wssBind)
                .setCertificateSource(certSource)
                .setConnectionTimeoutMillis(10000)
                .build();

        ScNetwork network = new ScNetwork(config);
        network.start();
        BacnetCertificateAuthority signingCa;
        ScHubAdminServer admin;
        try {
            // The loop below gives up after 200 × 25 ms, about 5 seconds.
            waitForServerPort(network); // bind is asynchronous; wait until wssPort() is real, not the 0 placeholder

            signingCa = loadSigningCa(certDir);
            // Registry and certificate source are passed as method references, so each admin request
            // reads the network's current values. With no CA, revocation only logs and the CA supplier
            // is null. The admin server binds the host of the WSS bind URI.
            admin = new ScHubAdminServer(
                    network::hubRegistry,
                    network::certificateSource,
                    signingCa == null
                            ? serial -> log.warn("Certificate revocation requested for serial {} (no CA configured)", serial)
                            : signingCa::revoke,
                    signingCa == null ? null : () -> signingCa,
                    httpPort, null, null, new InetSocketAddress(wssBind.getHost(), 0).getAddress());
            admin.start();
        } catch (RuntimeException | Error e) {
            network.stop();
            throw e;
        }

        if (signingCa == null) {
            log.warn("signing-cert.pem / signing-key.pem not found in {} — EST enrollment endpoints will return 503",
                    certDir);
        }

        // estEnabled is true exactly when a CA was loaded.
        return new Hub(network, admin, signingCa != null);
    }

    private static BacnetCertificateAuthority loadSigningCa(final Path certDir) {
        Path certFile = certDir.resolve("signing-cert.pem");
        Path keyFile = certDir.resolve("signing-key.pem");
        // If either CA file is missing, startup continues without EST instead of failing. Callers
        // treat null as "no CA".
        if (!Files.exists(certFile) || !Files.exists(keyFile)) {
            return null;
        }
        X509Certificate caCert = PemUtils.readCertificate(certFile);
        PrivateKey caKey = PemUtils.readPrivateKey(keyFile);
        // The public half comes from the CA cert. Nothing here checks that signing-key.pem matches
        // it.
        return new BacnetCertificateAuthority(new KeyPair(caCert.getPublicKey(), caKey), caCert);
    }

    private static void waitForServerPort(final ScNetwork network) {
        // The loop allows at most 200 polls 25 ms apart, about 5 s in total.
        for (int i = 0; i < 200; i++) {
            if (network.serverPort() > 0) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for WSS server to start");
            }
        }
        throw new IllegalStateException("SC hub did not bind to a port");
    }

    /**
     * Handle to a started hub + admin server pair.
     */
    public static final class Hub {

        private final ScNetwork network;
        private final ScHubAdminServer admin;
        private final boolean estEnabled;

        private Hub(final ScNetwork network, final ScHubAdminServer admin, final boolean estEnabled) {
            this.network = network;
            this.admin = admin;
            this.estEnabled = estEnabled;
        }

        /**
         * Stops the hub network and the admin server.
         */
        public void stop() {
            network.stop();
            admin.stop();
        }

        /**
         * The WSS listener port the hub is accepting node connections on.
         */
        public int wssPort() {
            // This returns 0 until the asynchronous bind completes. startHub waits for a real port
            // before returning the handle.
            return network.serverPort();
        }

        /**
         * The HTTP admin/EST port.
         */
        public int httpPort() {
            return admin.port();
        }

        /**
         * Whether the EST enrollment endpoints are backed by a loaded signing CA.
         *
         * @return true if enrollment is supported
         */
        public boolean estEnabled() {
            return estEnabled;
        }

        /**
         * The underlying network this hub is running on.
         *
         * @return the ScNetwork instance
         */
        ScNetwork network() {
            return this.network;
        }
    }
}
