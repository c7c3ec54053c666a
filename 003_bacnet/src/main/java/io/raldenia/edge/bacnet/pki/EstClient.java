package io.raldenia.edge.bacnet.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * EST client (RFC 7030 operations {@code cacerts}, {@code simpleenroll} and
 * {@code simplereenroll}) for the EST endpoint of the SC hub admin server: the CSR is posted as
 * DER PKCS#10 and the answers are PEM certificate bundles, leaf first. Works over
 * {@code http://} and {@code https://}; a non-2xx status fails the future with
 * {@link PkiException}.
 */
public final class EstClient implements EnrollmentClient {

    private final String baseUrl;
    private final Optional<String> authorization;
    private final Duration timeout;
    private final HttpClient httpClient;

    /**
     * @param baseUrl       EST base, ending in {@code /.well-known/est} with no trailing slash
     * @param tls           TLS context for {@code https://}; empty means the JDK default trust
     * @param authorization complete Authorization header value, e.g. {@code "Basic …"}
     * @param timeout       per-request timeout
     */
    public EstClient(final String baseUrl, final Optional<SSLContext> tls,
                     final Optional<String> authorization, final Duration timeout) {
        this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl");
        this.authorization = Objects.requireNonNull(authorization, "authorization");
        this.timeout = Objects.requireNonNull(timeout, "timeout");
        final HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(timeout);
        tls.ifPresent(builder::sslContext);
        this.httpClient = builder.build();
    }

    /** Fetches the CA certificates the EST server issues under. */
    public CompletableFuture<List<X509Certificate>> cacerts() {
        return send("cacerts", request("cacerts").GET());
    }

    @Override
    public CompletableFuture<List<X509Certificate>> enroll(final PKCS10CertificationRequest csr) {
        return post("simpleenroll", csr);
    }

    public CompletableFuture<List<X509Certificate>> reenroll(final PKCS10CertificationRequest csr) {
        return post("simplereenroll", csr);
    }

    private CompletableFuture<List<X509Certificate>> post(final String operation,
                                                          final PKCS10CertificationRequest csr) {
        final byte[] der;
        try {
            der = csr.getEncoded();
        } catch (final IOException e) {
            return CompletableFuture.failedFuture(new PkiException("Failed to encode CSR", e));
        }
        return send(operation, request(operation)
                .header("Content-Type", "application/pkcs10")
                .POST(HttpRequest.BodyPublishers.ofByteArray(der)));
    }

    private HttpRequest.Builder request(final String operation) {
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + "/" + operation))
                .timeout(timeout);
        authorization.ifPresent(value -> builder.header("Authorization", value));
        return builder;
    }

    private CompletableFuture<List<X509Certificate>> send(final String operation, final HttpRequest.Builder request) {
        return httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    if (response.statusCode() / 100 != 2) {
                        throw new PkiException("EST " + operation + " failed: HTTP " + response.statusCode()
                                + " " + new String(response.body(), StandardCharsets.UTF_8).trim());
                    }
                    return parseCertificates(operation, response.body());
                });
    }

    private static List<X509Certificate> parseCertificates(final String operation, final byte[] body) {
        try {
            final List<X509Certificate> certificates = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(body)).stream()
                    .map(X509Certificate.class::cast)
                    .toList();
            if (certificates.isEmpty()) {
                throw new PkiException("EST " + operation + " returned no certificates");
            }
            return certificates;
        } catch (final CertificateException e) {
            throw new PkiException("EST " + operation + " returned an unreadable certificate bundle", e);
        }
    }
}
