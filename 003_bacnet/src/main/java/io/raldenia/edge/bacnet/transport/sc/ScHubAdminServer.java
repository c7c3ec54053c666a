/*
 * Runs a small administrative HTTP or HTTPS listener beside the SC hub, offering read and control
 * endpoints for connected spokes, trusted and issued certificates, revocation, certificate signing
 * and a time-bounded enrollment gate. Collaborators arrive as suppliers that are asked again on
 * every request, so a handler sees whatever registry, certificate source or CA is current and
 * answers 503 when one is absent. start() binds the socket, registers one handler per path prefix
 * and records the bound port, and stop() releases it. Certificates signed here are remembered in
 * memory by serial, so a later revocation can publish a REVOKED event for them. The enrollment
 * deadline and clock are shared by the status, open, close and EST enrollment paths.
 */
package io.raldenia.edge.bacnet.transport.sc;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.raldenia.edge.bacnet.event.BacnetAgent;
import io.raldenia.edge.bacnet.event.CertificateEvent;
import io.raldenia.edge.bacnet.event.CertificateEventType;
import io.raldenia.edge.bacnet.pki.BacnetCertificateAuthority;
import io.raldenia.edge.bacnet.pki.CertificateProfile;
import io.raldenia.edge.bacnet.pki.PemUtils;
import io.raldenia.edge.bacnet.transport.sc.security.ScCertificateSource;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Out-of-band admin HTTP listener for the BACnet/SC hub.
 *
 * <p>
 * Built on the JDK's {@link HttpServer} and bound to its own port.
 *
 * <p>
 * <b>Endpoints:</b>
 *
 * <table>
 * <tr>
 * <th>Method</th>
 * <th>Path</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>GET</td>
 * <td>/health</td>
 * <td>Returns {@code 200 OK} when the server is running.</td>
 * </tr>
 * <tr>
 * <td>GET</td>
 * <td>/connections</td>
 * <td>Returns a tab-separated table of connected spokes, including certificate mapping fields when
 * WebSocket/mTLS identity was available.</td>
 * </tr>
 * <tr>
 * <td>POST</td>
 * <td>/connections/{vmac}/disconnect</td>
 * <td>Force-disconnects a spoke by its hex VMAC.</td>
 * </tr>
 * <tr>
 * <td>GET</td>
 * <td>/certificates/trust</td>
 * <td>Returns the trusted CA certificates from the configured source, one per line.</td>
 * </tr>
 * <tr>
 * <td>GET</td>
 * <td>/certificates/crl</td>
 * <td>Returns a freshly generated CRL as PEM.</td>
 * </tr>
 * <tr>
 * <td>POST</td>
 * <td>/certificates/revoke</td>
 * <td>Revokes a certificate by serial. Body accepts {@code serialHex=...} or {@code serial=...}.
 * </td>
 * </tr>
 * <tr>
 * <td>GET</td>
 * <td>/certificates/{serial}</td>
 * <td>Returns one admin-CA issued certificate as PEM.</td>
 * </tr>
 * <tr>
 * <td>POST</td>
 * <td>/csr</td>
 * <td>PEM CSR in body; returns PEM issued certificate.</td>
 * </tr>
 * <tr>
 * <td>POST</td>
 * <td>/.well-known/est/simpleenroll</td>
 * <td>EST simple enrollment; accepts DER or PEM PKCS#10 and returns issued cert plus CA
 * cert.</td>
 * </tr>
 * <tr>
 * <td>POST</td>
 * <td>/.well-known/est/simplereenroll</td>
 * <td>EST simple re-enrollment.</td>
 * </tr>
 * <tr>
 * <td>GET</td>
 * <td>/.well-known/est/cacerts</td>
 * <td>EST CA certificate distribution.</td>
 * </tr>
 * <tr>
 * <td>GET</td>
 * <td>/enrollment</td>
 * <td>Returns the runtime enrollment gate state.</td>
 * </tr>
 * <tr>
 * <td>POST</td>
 * <td>/enrollment/open</td>
 * <td>Opens runtime enrollment for the configured or requested bounded duration.</td>
 * </tr>
 * <tr>
 * <td>POST</td>
 * <td>/enrollment/close</td>
 * <td>Closes runtime enrollment immediately.</td>
 * </tr>
 * </table>
 *
 * <p>
 * All responses are {@code text/plain}.
 */
public final class ScHubAdminServer {

    private static final Logger log = LoggerFactory.getLogger(ScHubAdminServer.class);

    /**
     * Every response, including errors, carries this content type because sendResponse sets it
     * unconditionally.
     */
    private static final String TEXT_PLAIN = "text/plain; charset=UTF-8";
    /**
     * Upper bound on any request body; readBody reads one byte past it to tell an exactly full
     * body from an oversized one.
     */
    private static final int MAX_REQUEST_BODY_SIZE = 65_536;
    /**
     * A backlog of zero asks the JDK server to use the system default backlog.
     */
    private static final int BACKLOG = 0;

    /**
     * Upper clamp for any enrollment window, whether set as the default or requested per call; 480
     * minutes is eight hours.
     */
    public static final long MAX_ENROLLMENT_MINUTES = 480L;
    private static final long DEFAULT_ENROLLMENT_MINUTES = 30L;

    /**
     * Asked on each /connections request; a null result yields 503 rather than an exception.
     */
    private final Supplier<ScHubRegistry> registrySupplier;
    /**
     * May itself be null, which makes /certificates/trust answer 503.
     */
    private final Supplier<ScCertificateSource> certificateSourceSupplier;
    /**
     * Receives every revoked serial before the CA is told; revocation is possible when either this
     * listener or a CA is present.
     */
    private final Consumer<BigInteger> revocationListener;
    /**
     * Null supplier or null CA disables CRL, CSR, EST and per-serial lookups with 503.
     */
    private final Supplier<BacnetCertificateAuthority> caSupplier;
    /** Lifecycle event sink. */
    private BacnetAgent agent = new BacnetAgent();
    /**
     * Port passed at construction; zero lets the OS choose, and boundPort then holds the real
     * value.
     */
    private final int requestedPort;
    private final InetAddress bindAddress;
    /**
     * Not final because start() swaps in a fresh virtual-thread executor when an owned one was
     * shut down by an earlier stop().
     */
    private Executor executor;
    /**
     * True only for constructors that created their own executor; it decides whether stop() shuts
     * the executor down.
     */
    private final boolean ownExecutor;
    private final SSLContext sslContext;
    private final Authenticator authenticator;
    /**
     * Holds -1 whenever the server is not running, so port() never needs the server lock.
     */
    private final AtomicInteger boundPort = new AtomicInteger(-1);

    /** Admin-CA issued certs keyed by serial; lets revocation emit REVOKED. */
    private final Map<BigInteger, X509Certificate> issuedCertificates = new ConcurrentHashMap<>();

    /**
     * Null until a window is first opened; closeEnrollment stores the epoch instead, so the status
     * endpoint then reports that instant rather than "-".
     */
    private volatile Instant enrollmentOpenUntil;
    /**
     * Always stored already clamped, so the default handed back by requestedEnrollmentMinutes
     * stays within 1..MAX_ENROLLMENT_MINUTES.
     */
    private volatile long defaultEnrollmentMinutes = DEFAULT_ENROLLMENT_MINUTES;
    /**
     * Drives the enrollment gate, the CRL next-update time and event timestamps, so replacing it
     * moves all three together.
     */
    private volatile Clock clock = Clock.systemUTC();
    /**
     * Volatile so boundAddress() can read it without the lock that start() and stop() hold.
     */
    private volatile HttpServer server;

    /**
     * Constructs an admin server with a new virtual-thread-per-task executor, which is shut down by
     * {@link #stop()}.
     */
    public ScHubAdminServer(final Supplier<ScHubRegistry> registrySupplier, final int port) {
        // The virtual-thread executor created here is marked owned, so stop() will shut it and
        // start() may recreate it.
        this(registrySupplier, null, null, null, port,
                Executors.newVirtualThreadPerTaskExecutor(), true, null, null, null);
    }

    /**
     * Constructs an admin server with a caller-supplied executor. The server does NOT own the executor and will not
     * shut it down on {@link #stop()}.
     */
    public ScHubAdminServer(final Supplier<ScHubRegistry> registrySupplier, final int port,
            final Executor executor) {
        // Passing false leaves the caller's executor running after stop().
        this(registrySupplier, null, null, null, port, executor, false, null, null, null);
    }

    public ScHubAdminServer(final Supplier<ScHubRegistry> registrySupplier,
            final Supplier<ScCertificateSource> certificateSourceSupplier,
            final Consumer<BigInteger> revocationListener, final int port) {
        // No CA here, so CRL, CSR and EST endpoints will answer 503 while revocation still works
        // through the listener.
        this(registrySupplier, certificateSourceSupplier, revocationListener, null, port,
                Executors.newVirtualThreadPerTaskExecutor(), true, null, null, null);
    }

    public ScHubAdminServer(final Supplier<ScHubRegistry> registrySupplier,
            final Supplier<ScCertificateSource> certificateSourceSupplier,
            final Consumer<BigInteger> revocationListener,
            final Supplier<BacnetCertificateAuthority> caSupplier, final int port) {
        this(registrySupplier, certificateSourceSupplier, revocationListener, caSupplier, port,
                Executors.newVirtualThreadPerTaskExecutor(), true, null, null, null);
    }

    public ScHubAdminServer(final Supplier<ScHubRegistry> registrySupplier,
            final Supplier<ScCertificateSource> certificateSourceSupplier,
            final Consumer<BigInteger> revocationListener,
            final Supplier<BacnetCertificateAuthority> caSupplier, final int port,
            final Executor executor) {
        // Plain HTTP with no authenticator, using the caller's executor.
        this(registrySupplier, certificateSourceSupplier, revocationListener, caSupplier, port,
                executor, false, null, null, null);
    }

    public ScHubAdminServer(final Supplier<ScHubRegistry> registrySupplier,
            final Supplier<ScCertificateSource> certificateSourceSupplier,
            final Consumer<BigInteger> revocationListener,
            final Supplier<BacnetCertificateAuthority> caSupplier, final int port,
            final SSLContext sslContext, final Authenticator authenticator) {
        // A non-null sslContext switches start() to an HTTPS server; a non-null authenticator
        // guards every context except /health.
        this(registrySupplier, certificateSourceSupplier, revocationListener, caSupplier, port,
                Executors.newVirtualThreadPerTaskExecutor(), true, sslContext, authenticator, null);
    }

    public ScHubAdminServer(final Supplier<ScHubRegistry> registrySupplier,
            final Supplier<ScCertificateSource> certificateSourceSupplier,
            final Consumer<BigInteger> revocationListener,
            final Supplier<BacnetCertificateAuthority> caSupplier, final int port,
            final SSLContext sslContext, final Authenticator authenticator, final InetAddress bindAddress) {
        // A null bindAddress binds to the wildcard address, as the shorter constructors do.
        this(registrySupplier, certificateSourceSupplier, revocationListener, caSupplier, port,
                Executors.newVirtualThreadPerTaskExecutor(), true, sslContext, authenticator, bindAddress);
    }

    private ScHubAdminServer(final Supplier<ScHubRegistry> registrySupplier,
            final Supplier<ScCertificateSource> certificateSourceSupplier,
            final Consumer<BigInteger> revocationListener,
            final Supplier<BacnetCertificateAuthority> caSupplier, final int port,
            final Executor executor, final boolean ownExecutor, final SSLContext sslContext,
            final Authenticator authenticator, final InetAddress bindAddress) {
        // Only the registry supplier and the executor are mandatory; every other argument may be
        // null and simply disables what depends on it.
        this.registrySupplier = Objects.requireNonNull(registrySupplier, "registrySupplier");
        this.certificateSourceSupplier = certificateSourceSupplier;
        this.revocationListener = revocationListener;
        this.caSupplier = caSupplier;
        this.requestedPort = port;
        this.bindAddress = bindAddress;
        this.executor = Objects.requireNonNull(executor, "executor");
        this.ownExecutor = ownExecutor;
        this.sslContext = sslContext;
        this.authenticator = authenticator;
    }

    /** Starts the admin server. */
    public synchronized void start() {
        // Calling start() twice is harmless; the second call returns without rebinding.
        if (server != null) {
            return;
        }
        try {
            // Without a bind address the socket listens on all local interfaces at the requested
            // port.
            final var address = bindAddress == null
                    ? new InetSocketAddress(requestedPort) : new InetSocketAddress(bindAddress, requestedPort);
            if (sslContext == null) {
                server = HttpServer.create(address, BACKLOG);
            } else {
                final var https = HttpsServer.create(address, BACKLOG);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
                server = https;
            }
            // Recreating the owned executor lets a stopped server be started again, since a
            // shut-down ExecutorService rejects new tasks.
            if (ownExecutor && executor instanceof ExecutorService service && service.isShutdown()) {
                executor = Executors.newVirtualThreadPerTaskExecutor();
            }
            server.setExecutor(executor);
            // Registered directly on the server rather than through createContext, so the
            // authenticator is not attached to /health.
            server.createContext("/health", this::handleHealth);
            // The JDK server routes each request to the context with the longest matching path
            // prefix, so /connections/ab/disconnect reaches this handler, not the "/" fallback.
            createContext("/connections", this::handleConnections);
            createContext("/certificates", this::handleCertificates);
            createContext("/csr", this::handleCsr);
            // Both the well-known EST prefix and the three bare aliases below reach handleEst,
            // which picks the operation from the last path segment alone.
            createContext("/.well-known/est", this::handleEst);
            createContext("/cacerts", this::handleEst);
            createContext("/simpleenroll", this::handleEst);
            createContext("/simplereenroll", this::handleEst);
            createContext("/enrollment", this::handleEnrollment);
            // Catch-all for any path no longer prefix claims, answering 404.
            createContext("/", this::handleNotFound);
            server.start();
            // Read back from the live socket so a requested port of 0 reports the port the OS
            // actually assigned.
            boundPort.set(server.getAddress().getPort());
            log.info("SC hub admin server listening on {} (tls={}, auth={})",
                    server.getAddress(), sslContext != null, authenticator != null);
        } catch (final IOException e) {
            // Bind failures, such as a port already in use, surface as an unchecked exception and
            // leave server unset only if create itself threw.
            throw new IllegalStateException("Failed to start SC hub admin server on port " + requestedPort, e);
        }
    }

    /**
     * Wraps server.createContext so each admin context shares the optional authenticator; it must
     * only be called from start() after server is assigned.
     */
    private HttpContext createContext(final String path, final HttpHandler handler) {
        final var context = server.createContext(path, handler);
        if (authenticator != null) {
            context.setAuthenticator(authenticator);
        }
        return context;
    }

    /** Returns whether the admin server is serving HTTPS. */
    public boolean isTls() {
        return sslContext != null;
    }

    /** Stops the admin server and the owned executor (if any). */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        // A delay of zero closes the listener without waiting for in-flight exchanges to finish.
        server.stop(0);
        server = null;
        boundPort.set(-1);
        // Only an executor this instance created is shut down; a caller-supplied executor is left
        // running.
        if (ownExecutor && executor instanceof ExecutorService service) {
            service.shutdown();
            try {
                // Waits up to five seconds for running handlers, then interrupts them with
                // shutdownNow.
                if (!service.awaitTermination(5, TimeUnit.SECONDS)) {
                    log.warn("SC hub admin executor did not terminate within 5 seconds; forcing shutdown");
                    service.shutdownNow();
                }
            } catch (final InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interruption after the
                // forced shutdown.
                Thread.currentThread().interrupt();
                service.shutdownNow();
            }
        }
    }

    /** Returns the port the server is currently bound to, or {@code -1} when not running. */
    public int port() {
        return boundPort.get();
    }

    /** Returns the bound socket address, or {@code null} when the server is not running. */
    public InetSocketAddress boundAddress() {
        // Reads the volatile field once so a concurrent stop() cannot null it between the check
        // and the call.
        final var running = server;
        return running == null ? null : running.getAddress();
    }

    /** Routes lifecycle events for admin actions through {@code agent}. */
    public ScHubAdminServer agent(final BacnetAgent agent) {
        // Events published after this call go to the new agent; earlier events stay with the
        // default one.
        this.agent = Objects.requireNonNull(agent, "agent");
        return this;
    }

    /**
     * Sets the default enrollment window, in minutes, used when {@code /enrollment/open} is called without a
     * duration. Values are clamped to between 1 and {@link #MAX_ENROLLMENT_MINUTES}.
     */
    public ScHubAdminServer enrollmentWindowMinutes(final long minutes) {
        // Clamped once here, so for example 0 becomes 1 and 1000 becomes 480.
        this.defaultEnrollmentMinutes = clampEnrollmentMinutes(minutes);
        return this;
    }

    /** Opens enrollment for {@code window} from now. */
    public void openEnrollment(final Duration window) {
        Objects.requireNonNull(window, "window");
        // The deadline is absolute; for a 30-minute window opened at 10:00 on the clock,
        // enrollment closes at 10:30, and reopening simply replaces the deadline.
        enrollmentOpenUntil = Instant.now(clock).plus(window);
    }

    /** Closes enrollment immediately. */
    public void closeEnrollment() {
        // Any past instant works because isEnrollmentOpen compares with isBefore; the epoch keeps
        // the field non-null after a close.
        enrollmentOpenUntil = Instant.EPOCH;
    }

    /** Returns whether enrollment is currently open; it stays closed until a window is first opened. */
    public boolean isEnrollmentOpen() {
        final var deadline = enrollmentOpenUntil;
        // Open means strictly before the deadline, so at the deadline instant itself enrollment is
        // already closed.
        return deadline != null && Instant.now(clock).isBefore(deadline);
    }

    /**
     * Package-private hook that replaces the time source used for the gate, CRL validity and event
     * timestamps.
     */
    ScHubAdminServer clock(final Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
        return this;
    }

    private void handleHealth(final HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "Method not allowed");
            return;
        }
        sendResponse(exchange, 200, "OK");
    }

    private void handleConnections(final HttpExchange exchange) throws IOException {
        // Only GET and POST are accepted on this prefix; which one decides whether the request
        // lists peers or disconnects one.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())
                && !"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "Method not allowed");
            return;
        }

        // The registry is fetched before the path is checked, so an unknown sub-path still answers
        // 503 while the registry is missing.
        final var registry = registrySupplier.get();
        if (registry == null) {
            sendResponse(exchange, 503, "Hub registry not available");
            return;
        }

        final var path = exchange.getRequestURI().getPath();
        if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            // GET is valid only on the exact /connections path; /connections/x answers 404.
            if (!"/connections".equals(path)) {
                sendResponse(exchange, 404, "Not found");
                return;
            }
            final var peers = registry.snapshot();
            final var body = new StringBuilder();
            // Header row for a tab-separated table; each peer below fills the same seven columns
            // in this order.
            body.append("VMAC\tConnected\tLastActivity\tCertSerial\tRemoteAddress\tCertSubject\tCertNotAfter\n");
            for (final var peer : peers) {
                // Optional certificate and address fields print "-" when null so every row keeps
                // seven tab-separated columns.
                body.append(peer.vmac()).append('\t')
                        .append(peer.connected()).append('\t')
                        .append(peer.lastActivity()).append('\t')
                        .append(peer.certSerial() == null ? "-" : peer.certSerial()).append('\t')
                        .append(peer.remoteAddress() == null ? "-" : peer.remoteAddress()).append('\t')
                        .append(peer.certSubject() == null ? "-" : peer.certSubject()).append('\t')
                        .append(peer.certNotAfter() == null ? "-" : peer.certNotAfter())
                        .append('\n');
            }
            sendResponse(exchange, 200, body.toString());
            return;
        }

        // POST
        if (path.startsWith("/connections/") && path.endsWith("/disconnect")) {
            // For /connections/0a1b/disconnect the tail is 0a1b/disconnect and the VMAC text is
            // the part before its first slash.
            final var tail = path.substring("/connections/".length());
            final var slash = tail.indexOf('/');
            // A slash at index 0 means an empty VMAC, as in /connections//disconnect, so the
            // request is rejected with 400.
            if (slash <= 0) {
                sendResponse(exchange, 400, "Missing VMAC");
                return;
            }
            final var vmacStr = tail.substring(0, slash);
            final ScVmac vmac;
            try {
                // ScVmac.fromHex signals bad hex with IllegalArgumentException, which becomes 400
                // echoing the text.
                vmac = ScVmac.fromHex(vmacStr);
            } catch (final IllegalArgumentException e) {
                sendResponse(exchange, 400, "Invalid VMAC: " + vmacStr);
                return;
            }
            // deregister's boolean distinguishes a removed peer (200) from one that was not
            // registered (404).
            if (registry.deregister(vmac)) {
                sendResponse(exchange, 200, "Disconnected " + vmac);
            } else {
                sendResponse(exchange, 404, "VMAC not connected: " + vmac);
            }
            return;
        }

        sendResponse(exchange, 404, "Not found");
    }

    private void handleCertificates(final HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())
                && !"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "Method not allowed");
            return;
        }

        final var path = exchange.getRequestURI().getPath();
        // Exact-path branches come first so the generic /certificates/{serial} lookup below never
        // sees these names.
        if ("GET".equalsIgnoreCase(exchange.getRequestMethod()) && "/certificates/trust".equals(path)) {
            final var source = certificateSourceSupplier == null ? null : certificateSourceSupplier.get();
            if (source == null) {
                sendResponse(exchange, 503, "Certificate source not available");
                return;
            }
            final List<X509Certificate> certs;
            try {
                // Any failure reading the source is logged and reported as 500 without the
                // exception text.
                certs = source.caCertificates();
            } catch (final Exception e) {
                log.warn("Failed to read trusted certificates", e);
                sendResponse(exchange, 500, "Failed to read trusted certificates");
                return;
            }
            final var body = new StringBuilder();
            // One row per trusted CA: subject, decimal serial and lowercase hex SHA-256 of the DER
            // encoding.
            body.append("Subject\tSerial\tSHA-256\n");
            for (final var cert : certs) {
                body.append(cert.getSubjectX500Principal()).append('\t')
                        .append(cert.getSerialNumber()).append('\t')
                        .append(sha256Fingerprint(cert)).append('\n');
            }
            sendResponse(exchange, 200, body.toString());
            return;
        }

        if ("GET".equalsIgnoreCase(exchange.getRequestMethod()) && "/certificates/crl".equals(path)) {
            final var ca = caSupplier == null ? null : caSupplier.get();
            if (ca == null) {
                sendResponse(exchange, 503, "Certificate authority not available");
                return;
            }
            try {
                // The CRL's next-update is set seven days after the current clock time, and a new
                // CRL is generated on every request.
                final var crl = ca.generateCrl(Instant.now(clock).plus(Duration.ofDays(7)));
                sendResponse(exchange, 200, PemUtils.toPem(crl));
            } catch (final Exception e) {
                log.warn("Failed to generate CRL", e);
                sendResponse(exchange, 500, "Failed to generate CRL: " + e.getMessage());
            }
            return;
        }

        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && "/certificates/revoke".equals(path)) {
            final var ca = caSupplier == null ? null : caSupplier.get();
            // Revocation needs at least one sink; with only the listener present, the CA step
            // below is skipped.
            if (revocationListener == null && ca == null) {
                sendResponse(exchange, 503, "Certificate authority not available");
                return;
            }
            final byte[] rawBody;
            try {
                rawBody = readBody(exchange);
            } catch (final IllegalArgumentException e) {
                sendResponse(exchange, 413, e.getMessage());
                return;
            }
            final var body = new String(rawBody, StandardCharsets.UTF_8);
            // Accepts a bare decimal serial or form fields; see parseSerial for precedence.
            final var serial = parseSerial(body);
            if (serial == null) {
                sendResponse(exchange, 400, "Invalid serial number: " + body);
                return;
            }
            if (revocationListener != null) {
                // The listener is notified before the CA records the revocation.
                revocationListener.accept(serial);
            }
            if (ca != null) {
                ca.revoke(serial);
            }
            // Only certificates signed by this instance since it was created are in the map, so
            // revoking an unknown serial still succeeds but publishes no event.
            final var cert = issuedCertificates.remove(serial);
            if (cert != null) {
                agent.publish(new CertificateEvent(CertificateEventType.REVOKED, cert,
                        Instant.now(clock)));
            }
            log.info("SC hub audit revoked: serial={} knownCert={}", serial, cert != null);
            // 202 is returned whether or not the serial was known, since the revocation was handed
            // on either way.
            sendResponse(exchange, 202, "Revoked serial " + serial);
            return;
        }

        if ("GET".equalsIgnoreCase(exchange.getRequestMethod()) && path.startsWith("/certificates/")) {
            final var tail = path.substring("/certificates/".length());
            // Reserved names answer 404 so, for example, GET /certificates/revoke is not parsed as
            // a serial and reported as 400.
            if (tail.isEmpty() || "trust".equals(tail) || "revoke".equals(tail) || "crl".equals(tail)) {
                sendResponse(exchange, 404, "Not found");
                return;
            }
            final BigInteger serial;
            try {
                // Lookup serials are decimal only, unlike revocation, which also accepts
                // serialHex.
                serial = new BigInteger(tail, 10);
            } catch (final NumberFormatException e) {
                sendResponse(exchange, 400, "Invalid serial number: " + tail);
                return;
            }
            // Only certificates held in this instance's in-memory map can be returned.
            final var cert = issuedCertificates.get(serial);
            if (cert == null) {
                sendResponse(exchange, 404, "Certificate not found: " + serial);
                return;
            }
            sendResponse(exchange, 200, PemUtils.toPem(cert));
            return;
        }

        sendResponse(exchange, 404, "Not found");
    }

    private void handleCsr(final HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "Method not allowed");
            return;
        }
        final var ca = caSupplier == null ? null : caSupplier.get();
        if (ca == null) {
            sendResponse(exchange, 503, "Certificate authority not available");
            return;
        }
        // Device id is checked before the body is read, so an invalid deviceId answers 400 without
        // consuming the CSR.
        final long deviceId = deviceIdFromQuery(exchange.getRequestURI().getQuery());
        if (deviceId < 0) {
            sendResponse(exchange, 400, "Invalid deviceId");
            return;
        }
        final byte[] rawBody;
        try {
            rawBody = readBody(exchange);
        } catch (final IllegalArgumentException e) {
            sendResponse(exchange, 413, e.getMessage());
            return;
        }
        final var pem = new String(rawBody, StandardCharsets.UTF_8);
        // A body of only whitespace is treated as missing.
        if (pem.isBlank()) {
            sendResponse(exchange, 400, "CSR PEM body required");
            return;
        }
        final PKCS10CertificationRequest csr;
        try {
            // Only PEM is accepted here; the EST endpoints also accept DER.
            csr = PemUtils.readCsr(pem);
        } catch (final Exception e) {
            log.warn("Failed to parse CSR", e);
            sendResponse(exchange, 400, "Failed to parse CSR: " + e.getMessage());
            return;
        }
        // issueCertificate both signs and records the certificate, and it returns null rather than
        // throwing when signing fails.
        var cert = issueCertificate(ca, csr, deviceId, CertificateEventType.ISSUED);
        if (cert == null) {
            sendResponse(exchange, 500, "Failed to sign CSR");
            return;
        }
        // 201 signals a newly created certificate, while the EST enroll path answers 200 for the
        // same kind of result.
        sendResponse(exchange, 201, PemUtils.toPem(cert));
    }


    private void handleEst(final HttpExchange exchange) throws IOException {
        final var path = exchange.getRequestURI().getPath();
        // The last path segment names the operation, so /cacerts and /.well-known/est/cacerts
        // behave the same, and /.well-known/est itself resolves to "est" and gets 404.
        final var operation = path.substring(path.lastIndexOf('/') + 1);
        switch (operation) {
            case "cacerts" -> handleEstCaCerts(exchange);
            // Both enroll variants share one handler; the flag only changes the published event
            // type to RENEWED.
            case "simpleenroll", "simplereenroll" -> handleEstEnroll(exchange, "simplereenroll".equals(operation));
            default -> sendResponse(exchange, 404, "Not found");
        }
    }

    private void handleEstCaCerts(final HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "Method not allowed");
            return;
        }
        final var ca = caSupplier == null ? null : caSupplier.get();
        if (ca == null) {
            sendResponse(exchange, 503, "Certificate authority not available");
            return;
        }
        // Serves the issuing CA certificate alone as PEM; no enrollment window is required to
        // fetch it.
        sendResponse(exchange, 200, PemUtils.toPem(ca.caCertificate()));
    }

    private void handleEstEnroll(final HttpExchange exchange, final boolean reenroll) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "Method not allowed");
            return;
        }
        // The gate is checked before the CA or body, so a closed window answers 403 without
        // reading the request.
        if (!isEnrollmentOpen()) {
            sendResponse(exchange, 403, "Enrollment window closed");
            return;
        }
        final var ca = caSupplier == null ? null : caSupplier.get();
        if (ca == null) {
            sendResponse(exchange, 503, "Certificate authority not available");
            return;
        }
        final byte[] rawBody;
        try {
            rawBody = readBody(exchange);
        } catch (final IllegalArgumentException e) {
            sendResponse(exchange, 413, e.getMessage());
            return;
        }
        // An empty body is rejected here because parseCsr would otherwise fail with a less
        // specific message.
        if (rawBody.length == 0) {
            sendResponse(exchange, 400, "CSR body required (DER or PEM PKCS#10)");
            return;
        }

        final PKCS10CertificationRequest csr;
        try {
            csr = parseCsr(rawBody);
        } catch (final Exception e) {
            sendResponse(exchange, 400, "Failed to parse CSR: " + e.getMessage());
            return;
        }
        // Unlike handleCsr, the device id is read after the CSR is parsed, so a bad CSR wins over
        // a bad deviceId.
        final long deviceId = deviceIdFromQuery(exchange.getRequestURI().getQuery());
        if (deviceId < 0) {
            sendResponse(exchange, 400, "Invalid deviceId");
            return;
        }
        var cert = issueCertificate(ca, csr, deviceId,
                reenroll ? CertificateEventType.RENEWED : CertificateEventType.ISSUED);
        if (cert == null) {
            sendResponse(exchange, 500, "Failed to sign CSR");
            return;
        }
        // Issued certificate followed by the CA certificate, both as PEM.
        sendResponse(exchange, 200, PemUtils.toPem(cert) + PemUtils.toPem(ca.caCertificate()));
    }

    private void handleEnrollment(final HttpExchange exchange) throws IOException {
        final var path = exchange.getRequestURI().getPath();
        final var method = exchange.getRequestMethod();
        // The bare path reports state: for an open gate at 10:00 with a 10:30 deadline the body is
        // a header line, then true, a tab and the deadline.
        if ("/enrollment".equals(path)) {
            if (!"GET".equalsIgnoreCase(method)) {
                sendResponse(exchange, 405, "Method not allowed");
                return;
            }
            final var deadline = enrollmentOpenUntil;
            final var body = new StringBuilder();
            body.append("Open\tClosesAt\n")
                    .append(isEnrollmentOpen()).append('\t')
                    .append(deadline == null ? "-" : deadline.toString())
                    .append('\n');
            sendResponse(exchange, 200, body.toString());
            return;
        }

        if (!"POST".equalsIgnoreCase(method)) {
            // Known action paths with the wrong method get 405; anything else under /enrollment
            // gets 404.
            final boolean knownPath = "/enrollment/open".equals(path) || "/enrollment/close".equals(path);
            sendResponse(exchange, knownPath ? 405 : 404, knownPath ? "Method not allowed" : "Not found");
            return;
        }

        if ("/enrollment/open".equals(path)) {
            final Long minutes;
            try {
                // An oversized body surfaces from readBody as IllegalArgumentException and becomes
                // 413.
                minutes = requestedEnrollmentMinutes(exchange);
            } catch (final IllegalArgumentException e) {
                sendResponse(exchange, 413, e.getMessage());
                return;
            }
            if (minutes == null) {
                sendResponse(exchange, 400, "Invalid minutes parameter");
                return;
            }
            // Clamped again because a caller may request any value: "-5" opens for 1 minute and
            // "1000" for 480.
            final var clamped = clampEnrollmentMinutes(minutes);
            openEnrollment(Duration.ofMinutes(clamped));
            // The deadline is read back from the field for the log and response, so it reflects
            // this open call.
            log.info("SC hub audit enrollment-open: minutes={} until={}", clamped, enrollmentOpenUntil);
            sendResponse(exchange, 200, "Enrollment open until " + enrollmentOpenUntil);
            return;
        }
        if ("/enrollment/close".equals(path)) {
            // Closing needs no body; any POST to this path closes the gate immediately.
            closeEnrollment();
            log.info("SC hub audit enrollment-closed");
            sendResponse(exchange, 200, "Enrollment closed");
            return;
        }
        sendResponse(exchange, 404, "Not found");
    }

    private static PKCS10CertificationRequest parseCsr(final byte[] rawBody)
            throws IOException {
        try {
            // DER is tried first; if the bytes are not a valid DER request, the same bytes are
            // decoded as UTF-8 PEM.
            return new PKCS10CertificationRequest(rawBody);
        } catch (final Exception ignored) {
            // A PEM failure propagates to the caller, which turns it into 400, so the DER error is
            // the one that is discarded.
            return PemUtils.readCsr(new String(rawBody, StandardCharsets.UTF_8));
        }
    }

    private Long requestedEnrollmentMinutes(final HttpExchange exchange) throws IOException {
        // A minutes query parameter takes precedence, in which case the body is never read.
        String raw = queryParam(exchange.getRequestURI().getQuery(), "minutes");
        if (raw == null) {
            final var body = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
            if (body.isEmpty()) {
                // An empty body means the already clamped default window.
                return defaultEnrollmentMinutes;
            }
            // A body with '=' must carry minutes=N, so "foo=1" yields null and 400; a plain body
            // like "15" is parsed as the number itself.
            raw = body.contains("=") ? queryParam(body, "minutes") : body;
            if (raw == null) {
                return null;
            }
        }
        try {
            // Non-numeric text yields null, which the caller turns into 400 rather than a default.
            return Long.parseLong(raw.trim());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    private static long clampEnrollmentMinutes(final long minutes) {
        // Clamps into 1..480 inclusive; the lower bound of 1 means a zero or negative request
        // still opens a one-minute window.
        return Math.max(1, Math.min(minutes, MAX_ENROLLMENT_MINUTES));
    }

    /**
     * Returns the first name=value pair whose name matches exactly; pairs without '=' or with an
     * empty name are skipped, and the value is returned as is.
     */
    private static String queryParam(final String query, final String name) {
        if (query == null || query.isEmpty()) {
            return null;
        }
        for (final var param : query.split("&")) {
            final var eq = param.indexOf('=');
            if (eq > 0 && name.equals(param.substring(0, eq))) {
                return param.substring(eq + 1);
            }
        }
        return null;
    }

    /**
     * Absent query or absent deviceId yields 0; a non-numeric value yields -1, and a negative
     * value such as deviceId=-7 is returned as -7, so callers treat any negative result as
     * invalid.
     */
    private static long deviceIdFromQuery(final String query) {
        if (query == null || query.isEmpty()) {
            return 0;
        }
        for (final var param : query.split("&")) {
            final var eq = param.indexOf('=');
            // Only the first deviceId pair counts; later duplicates are ignored.
            if (eq > 0 && "deviceId".equals(param.substring(0, eq))) {
                try {
                    return Long.parseLong(param.substring(eq + 1));
                } catch (final NumberFormatException e) {
                    return -1;
                }
            }
        }
        return 0;
    }

    private X509Certificate issueCertificate(final BacnetCertificateAuthority ca,
            final PKCS10CertificationRequest csr, final long deviceId,
            final CertificateEventType eventType) {
        final X509Certificate cert;
        try {
            // The profile is chosen from the CSR contents, so the same device id can produce
            // different certificate profiles.
            cert = ca.sign(csr, operationalProfile(csr, deviceId));
        } catch (final Exception e) {
            log.warn("Failed to sign CSR", e);
            return null;
        }
        // Recorded by serial so /certificates/{serial} can serve it and revocation can publish
        // REVOKED; a repeated serial replaces the earlier entry.
        issuedCertificates.put(cert.getSerialNumber(), cert);
        // Published only after a successful signing, so no event is emitted for a failed request.
        agent.publish(new CertificateEvent(eventType, cert, Instant.now(clock)));
        return cert;
    }

    private static CertificateProfile operationalProfile(final PKCS10CertificationRequest csr,
            final long deviceId) {
        final var requestedSans = requestedSans(csr);
        // When the CSR asks for subject alternative names, those names are honoured with a fixed
        // EC P-256, 365-day profile carrying both client and server auth usages, and deviceId is
        // not used.
        if (!requestedSans.isEmpty()) {
            return new CertificateProfile(csr.getSubject(), requestedSans, "EC", 256, "SHA256withECDSA",
                    Duration.ofDays(365), false, 128,
                    List.of(KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth));
        }
        // Without requested names the device profile built from deviceId is used, with no extra
        // SANs.
        return CertificateProfile.forBacnetScDevice(deviceId, csr.getSubject(), List.of());
    }

    private static List<GeneralName> requestedSans(
            final PKCS10CertificationRequest csr) {
        try {
            // Reads only the first extension-request attribute and its first value; any further
            // attributes are ignored.
            final var attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
            if (attributes.length == 0) {
                return List.of();
            }
            final var extensions = Extensions.getInstance(attributes[0].getAttrValues().getObjectAt(0));
            final var san = extensions.getExtension(Extension.subjectAlternativeName);
            if (san == null) {
                return List.of();
            }
            // Every general name in the requested SAN extension is passed on, whatever its type.
            return List.of(GeneralNames.getInstance(san.getParsedValue()).getNames());
        } catch (final Exception e) {
            // Any decoding problem is logged and treated as no SANs, which sends issuance down the
            // device-profile path instead of failing it.
            log.warn("Failed to read requested extensions from CSR", e);
            return List.of();
        }
    }

    /**
     * Parses the revocation body and returns the serial number. Accepts either a raw decimal serial (e.g. {@code "12345"})
     * or an {@code application/x-www-form-urlencoded} body containing one of:
     * <ul>
     * <li>{@code serialHex=ABCDEF} — hexadecimal serial</li>
     * <li>{@code serial=12345} — decimal serial</li>
     * </ul>
     *
     * @return the parsed {@link BigInteger}, or {@code null} if no recognised key was found
     */
    private static BigInteger parseSerial(final String body) {
        // A null or blank body gives null, which the caller reports as 400.
        final var trimmed = body == null ? "" : body.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Try raw decimal first
        if (!trimmed.contains("=")) {
            // Without '=' the whole trimmed body must be a decimal number; "12345" gives 12345 and
            // "0x1F" gives null.
            try {
                return new BigInteger(trimmed, 10);
            } catch (final NumberFormatException e) {
                return null;
            }
        }
        // Parse as form-urlencoded: split on '&', look for serialHex= or serial=
        String serialHex = null;
        String serialDec = null;
        // A later occurrence of the same key overwrites an earlier one, and names and values are
        // trimmed before use.
        for (final var param : trimmed.split("&")) {
            final var eq = param.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            final var name = param.substring(0, eq).trim();
            final var value = param.substring(eq + 1).trim();
            if ("serialHex".equals(name)) {
                serialHex = value;
            } else if ("serial".equals(name)) {
                serialDec = value;
            }
        }
        try {
            // serialHex wins when both keys are present: "serialHex=1F&serial=5" yields 31, not 5.
            if (serialHex != null) {
                return new BigInteger(serialHex, 16);
            }
            if (serialDec != null) {
                return new BigInteger(serialDec, 10);
            }
        } catch (final NumberFormatException e) {
            // A key with a malformed value yields null rather than falling back to the other key.
            return null;
        }
        return null;
    }

    private static byte[] readBody(final HttpExchange exchange) throws IOException {
        try (final var in = exchange.getRequestBody()) {
            // Reading one byte past the limit distinguishes a body of exactly 65,536 bytes, which
            // is accepted, from one of 65,537, which is rejected.
            final byte[] bytes = in.readNBytes(MAX_REQUEST_BODY_SIZE + 1);
            if (bytes.length > MAX_REQUEST_BODY_SIZE) {
                // Callers map this IllegalArgumentException to 413 and use its message as the
                // response body.
                throw new IllegalArgumentException("Request body exceeds " + MAX_REQUEST_BODY_SIZE + " bytes");
            }
            return bytes;
        }
    }

    private static String sha256Fingerprint(final X509Certificate cert) {
        try {
            final var digest = MessageDigest.getInstance("SHA-256");
            // Hashes the DER encoding, giving 64 lowercase hex characters.
            return bytesToHex(digest.digest(cert.getEncoded()));
        } catch (final Exception e) {
            // A failure marks only this certificate's cell, so the rest of the trust table is
            // still returned.
            return "<error>";
        }
    }

    private static String bytesToHex(final byte[] bytes) {
        final var sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 prints as ff and every byte
            // prints as exactly two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void handleNotFound(final HttpExchange exchange) throws IOException {
        sendResponse(exchange, 404, "Not found");
    }

    private static void sendResponse(final HttpExchange exchange, final int status, final String body)
            throws IOException {
        // The body is encoded once so the declared length matches the bytes actually written.
        final var bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", TEXT_PLAIN);
        // Headers must be sent with the status before the body stream is written.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response body stream ends the exchange, so each handler must send exactly
        // one response.
        try (final var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
