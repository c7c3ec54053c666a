package io.raldenia.edge.bacnet.transport.sc.security;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ScCertificateSource} that obtains its certificate material from a cloud endpoint rather
 * than a local file.
 * <p>
 * The certificate bundle is fetched with a {@code GET} to the configured URI and must contain a
 * {@code PRIVATE KEY} PEM block and at least one {@code CERTIFICATE} PEM block. The first
 * {@code CERTIFICATE} block is the operational certificate; any further ones are treated as the
 * trusted CA chain for the peer. The optional Authorization header is sent verbatim if provided.
 * On-demand fetches happen at most once per {@code minRefreshInterval} (unless forced via
 * {@link #refresh()}).
 */
public final class ScCloudCertificateSource implements ScCertificateSource {

    private static final Logger log = LoggerFactory.getLogger(ScCloudCertificateSource.class);

    /**
     * The back-reference ends a block only at an END line with the same label. parseBundle skips
     * blocks with other labels.
     */
    private static final Pattern PEM_PATTERN =
            Pattern.compile("(?s)-----BEGIN ([^-]+)-----\\s*(.*?)\\s*-----END \\1-----");

    /**
     * Example: with the one-minute default, an accessor call 30 s after the last fetch uses the
     * cache, and a call after 61 s fetches again.
     */
    private static final Duration DEFAULT_MIN_REFRESH_INTERVAL = Duration.ofMinutes(1L);
    private static final Duration DEFAULT_AUTO_REFRESH_INTERVAL = Duration.ofHours(1L);

    private final HttpClient httpClient;
    private final URI bundleUri;
    private final String authorization;
    private final Duration minRefreshInterval;
    /**
     * Null until the first successful fetch. While it is null, every accessor call fetches.
     */
    private final AtomicReference<Bundle> cached = new AtomicReference<>();
    /** Serialises the compare-and-replace step of {@link #refresh()}. */
    private final Object refreshLock = new Object();

    /** Instant of the most recent cloud fetch; {@link Instant#EPOCH} until the first one. */
    private volatile Instant lastRefresh = Instant.EPOCH;
    /** Daemon scheduler for {@link #startAutoRefresh}; null until started. */
    private volatile ScheduledExecutorService scheduler;
    /** Action invoked after a scheduler tick that actually changed the material. */
    private volatile Runnable onRefreshAction;

    /**
     * Construct a cloud-backed certificate source that fetches the certificate bundle from
     * {@code bundleUri} on demand.
     *
     * @param bundleUri certificate bundle endpoint
     */
    public ScCloudCertificateSource(final URI bundleUri) {
        // The default client follows no redirects, so a redirecting endpoint fails the 200 check
        // in fetchBundle.
        this(HttpClient.newHttpClient(), bundleUri, null, DEFAULT_MIN_REFRESH_INTERVAL);
    }

    /**
     * Construct a cloud-backed certificate source that fetches the certificate bundle from
     * {@code bundleUri} on demand.
     *
     * @param httpClient dedicated HTTP client
     * @param bundleUri certificate bundle endpoint
     * @param authorization _Authorization_ header (optional)
     * @param minRefreshInterval minimum elapsed time before a re-fetch is issued
     */
    public ScCloudCertificateSource(
            final HttpClient httpClient,
            final URI bundleUri,
            final String authorization,
            final Duration minRefreshInterval) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient cannot be null");
        this.bundleUri = Objects.requireNonNull(bundleUri, "bundleUri cannot be null");
        // Null or blank means no Authorization header is sent.
        this.authorization = authorization;
        this.minRefreshInterval = Objects.requireNonNull(minRefreshInterval, "minRefreshInterval cannot be null");
    }

    /**
     * Forces a fresh fetch of the certificate bundle from the cloud endpoint regardless of how
     * long ago the previous one completed. The cached material is only replaced if the bytes
     * actually changed. Failures (network error, parse error) propagate as
     * {@link ScSecurityException} and leave the cached material in place.
     *
     * <p>For periodic refresh see {@link #startAutoRefresh}.
     *
     * @return {@code true} if the cached material was replaced, {@code false} if the cloud
     *         endpoint returned the same bytes we already had.
     */
    @Override
    public boolean refresh() {
        // The network call runs outside the lock, so concurrent callers may each fetch. Only the
        // compare-and-replace is serialised.
        final String body = fetchBundle();
        synchronized (refreshLock) {
            final String currentRaw = currentRaw();
            // currentRaw() is null before the first fetch, so the first body is always parsed. The
            // comparison is on exact text, so even a whitespace change counts as new material.
            if (body.equals(currentRaw)) {
                // An unchanged fetch still restarts the staleness window.
                lastRefresh = Instant.now();
                return false;
            }
            // A parse failure throws before set(), which leaves the previous bundle and
            // lastRefresh untouched.
            final Bundle bundle = parseBundle(body);
            cached.set(bundle);
            lastRefresh = Instant.now();
            log.info("Refreshed cloud certificate bundle from {}; operational certificate subject: {}",
                    bundleUri, bundle.source().operationalCertificate().getSubjectX500Principal());
            return true;
        }
    }

    /** Fetches on demand if the cached material is older than {@code minRefreshInterval}. */
    private boolean refreshIfStale() {
        final Bundle current = cached.get();
        // A failed fetch leaves lastRefresh unchanged. Every later accessor call therefore
        // retries, and throws until a fetch succeeds.
        if (current != null && Duration.between(lastRefresh, Instant.now()).compareTo(minRefreshInterval) < 0) {
            return false;
        }
        return refresh();
    }

    /**
     * Starts a daemon scheduler that calls {@link #refresh()} every {@code interval}, replacing
     * any scheduler already running. When a tick actually rotates the material, {@code onRefresh}
     * is invoked; an unchanged tick does not invoke it.
     *
     * @param interval period between fetches; the default of one hour is used if null or non-positive
     * @param onRefresh action invoked when material actually rotated; may be null
     */
    public void startAutoRefresh(final Duration interval, final Runnable onRefresh) {
        // The old scheduler is shut down before the new one is created.
        stopAutoRefresh();
        onRefreshAction = onRefresh;
        // Null, zero or negative falls back to one hour, i.e. 3,600,000 ms.
        final long millis = (interval != null && !interval.isNegative() && !interval.isZero())
                ? interval.toMillis() : DEFAULT_AUTO_REFRESH_INTERVAL.toMillis();
        final ScheduledExecutorService newScheduler =
                Executors.newSingleThreadScheduledExecutor(r -> Thread.ofPlatform().daemon()
                        .name("sc-cloud-cert-refresh").unstarted(r));
        scheduler = newScheduler;
        // The first tick comes one full interval after start, not immediately. Ticks never
        // overlap, so a slow tick delays the next one.
        newScheduler.scheduleAtFixedRate(this::autoRefresh, millis, millis, TimeUnit.MILLISECONDS);
    }

    /** Stops the auto-refresh scheduler if one is running; safe to call when not started. */
    public void stopAutoRefresh() {
        final ScheduledExecutorService current = scheduler;
        if (current != null) {
            scheduler = null;
            // shutdownNow interrupts a tick in progress, which can surface as an interrupted
            // fetch.
            current.shutdownNow();
            try {
                if (!current.awaitTermination(5, TimeUnit.SECONDS)) {
                    log.warn("SC cloud certificate scheduler did not terminate within 5 seconds");
                }
            } catch (final InterruptedException e) {
                // Restores the interrupt flag for the caller instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One scheduler tick: refresh, and invoke the rotation action only on actual change. */
    private void autoRefresh() {
        try {
            // Only ScSecurityException is caught. Any other exception from refresh or the action
            // ends the schedule, because a scheduled task that throws is not run again.
            if (refresh()) {
                final Runnable action = onRefreshAction;
                if (action != null) {
                    action.run();
                }
            }
        } catch (final ScSecurityException e) {
            // Logged only; the cached material stays in place and the next tick retries.
            log.warn("Scheduled certificate refresh from {} failed", bundleUri, e);
        }
    }

    private String fetchBundle() {
        HttpRequest.Builder request = HttpRequest.newBuilder(bundleUri)
                .GET()
                .header("Accept", "application/x-pem-file, text/plain, */*");

        if (authorization != null && !authorization.isBlank()) {
            request = request.header("Authorization", authorization);
        }

        try {
            final HttpResponse<String> response = httpClient.send(
                    request.build(),
                    HttpResponse.BodyHandlers.ofString());
            // Only 200 is accepted, so 204 or any 3xx response also fails.
            if (response.statusCode() != 200) {
                throw new ScSecurityException(
                        "Certificate bundle endpoint returned " + response.statusCode() + " for " + bundleUri);
            }
            return response.body();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before converting to the unchecked ScSecurityException.
            Thread.currentThread().interrupt();
            throw new ScSecurityException("Interrupted while fetching certificate bundle from " + bundleUri, e);
        } catch (final IOException e) {
            throw new ScSecurityException("Failed to fetch certificate bundle from " + bundleUri, e);
        }
    }

    @Override
    public PrivateKey privateKey() {
        // The return value is ignored, and any fetch failure propagates from here.
        refreshIfStale();
        return current().source().privateKey();
    }

    @Override
    public X509Certificate operationalCertificate() {
        refreshIfStale();
        return current().source().operationalCertificate();
    }

    @Override
    public List<X509Certificate> caCertificates() {
        refreshIfStale();
        return current().source().caCertificates();
    }

    private Bundle current() {
        final Bundle bundle = cached.get();
        if (bundle == null) {
            throw new ScSecurityException("No cloud certificate bundle has been fetched from " + bundleUri);
        }
        return bundle;
    }

    /** Returns the raw text of the cached bundle (used for change detection on {@link #refresh()}). */
    private String currentRaw() {
        final Bundle bundle = cached.get();
        return bundle == null ? null : bundle.raw();
    }

    private Bundle parseBundle(final String body) {
        // An empty or whitespace-only body is rejected before any PEM search.
        if (body == null || body.isBlank()) {
            throw new ScSecurityException("Certificate bundle from " + bundleUri + " is empty");
        }

        String privateKeyPem = null;
        final List<String> certificatePems = new ArrayList<>();

        final Matcher matcher = PEM_PATTERN.matcher(body);
        while (matcher.find()) {
            final String label = matcher.group(1).trim();
            final String block = matcher.group(0);
            // Only the first PRIVATE KEY block is kept. Labels such as "RSA PRIVATE KEY" or "EC
            // PRIVATE KEY" do not match and are ignored.
            if ("PRIVATE KEY".equalsIgnoreCase(label) && privateKeyPem == null) {
                privateKeyPem = block;
            } else if ("CERTIFICATE".equalsIgnoreCase(label)) {
                certificatePems.add(block);
            }
        }

        if (privateKeyPem == null) {
            throw new ScSecurityException(
                    "Certificate bundle from " + bundleUri + " does not contain a PRIVATE KEY block");
        }
        if (certificatePems.isEmpty()) {
            throw new ScSecurityException(
                    "Certificate bundle from " + bundleUri + " does not contain any CERTIFICATE blocks");
        }

        final String operationalCertificatePem = certificatePems.get(0);
        // A bundle with a single CERTIFICATE block yields an empty CA list.
        final List<String> caCertificatePems = certificatePems.size() > 1
                ? certificatePems.subList(1, certificatePems.size())
                : List.of();

        // The raw text and the parsed source are stored together, so change detection always
        // compares against the bundle in use.
        return new Bundle(body, new ScPemCertificateSource(privateKeyPem, operationalCertificatePem, caCertificatePems));
    }

    /**
     * A fetched certificate bundle: the raw text (for change detection) and the delegate that
     * parses the individual blocks. Both are published together so readers never observe a
     * half-updated pair across a concurrent {@link #refresh()}.
     */
    private record Bundle(String raw, ScPemCertificateSource source) {}
}
