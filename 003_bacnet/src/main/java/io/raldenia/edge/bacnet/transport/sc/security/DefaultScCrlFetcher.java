/*
 * Fetches certificate revocation lists for BACnet/SC peers. fetch walks the URIs in order, read
 * picks file or HTTP(S) retrieval by scheme, parseAll splits each document into X509 CRL PEM
 * blocks or treats it as one DER blob, and parse decodes each piece into an X509CRL. The first URI
 * that cannot be read or parsed throws ScSecurityException and discards everything collected so
 * far, so a caller gets either every list or none.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link ScCrlFetcher}. Supports {@code file://} URIs (a path on disk) and
 * {@code http(s)://} URIs (a plain GET). Each document may be PEM ({@code X509 CRL}) or raw
 * DER; non-CRL PEM blocks are ignored, and unparseable entries fail the batch rather than
 * being silently dropped.
 */
public final class DefaultScCrlFetcher implements ScCrlFetcher {

    private static final Logger log = LoggerFactory.getLogger(DefaultScCrlFetcher.class);

    /**
     * Group 1 captures the label and group 2 the body, and the backreference forces the END label
     * to equal the BEGIN label. For example, "-----BEGIN X509 CRL-----\nAB\n-----END X509
     * CRL-----" gives "X509 CRL" and "AB"; (?s) lets the lazy body span line breaks.
     */
    private static final Pattern PEM_PATTERN = Pattern.compile(
            "(?s)-----BEGIN ([^-]+)-----\\s*(.*?)\\s*-----END \\1-----");
    private static final String X509_CRL_LABEL = "X509 CRL";

    /**
     * These limits apply only when the connection is an HttpURLConnection.
     */
    private static final int HTTP_CONNECT_TIMEOUT_MS = 5_000;
    private static final int HTTP_READ_TIMEOUT_MS = 15_000;

    @Override
    public List<X509CRL> fetch(final List<URI> uris) throws ScSecurityException {
        // Null and empty lists are treated alike and return an immutable empty list without any
        // I/O.
        if (uris == null || uris.isEmpty()) {
            return List.of();
        }
        final List<X509CRL> result = new ArrayList<>(uris.size());
        for (final URI uri : uris) {
            // A failure here or in parsing propagates at once, so later URIs are never attempted.
            final byte[] crlBytes = read(uri);
            result.addAll(parseAll(crlBytes, uri));
            log.debug("Fetched CRL from {}", uri);
        }
        return Collections.unmodifiableList(result);
    }

    private byte[] read(final URI uri) throws ScSecurityException {
        final String scheme = uri.getScheme();
        // A relative URI such as "crl.pem" has no scheme and is rejected, not resolved against a
        // directory.
        if (scheme == null) {
            throw new ScSecurityException("CRL URI has no scheme: " + uri);
        }
        if ("file".equalsIgnoreCase(scheme)) {
            final Path path = Paths.get(uri);
            try {
                return Files.readAllBytes(path);
            } catch (final IOException e) {
                throw new ScSecurityException("Failed to read CRL file: " + uri, e);
            }
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return readHttp(uri);
        }
        throw new ScSecurityException("Unsupported CRL URI scheme '" + scheme + "': " + uri);
    }

    private byte[] readHttp(final URI uri) throws ScSecurityException {
        try {
            final URLConnection connection = uri.toURL().openConnection();
            // The timeouts and redirect setting must be applied before connect() to take effect.
            if (connection instanceof HttpURLConnection http) {
                http.setConnectTimeout(HTTP_CONNECT_TIMEOUT_MS);
                http.setReadTimeout(HTTP_READ_TIMEOUT_MS);
                http.setInstanceFollowRedirects(true);
            }
            connection.connect();
            try (InputStream in = connection.getInputStream()) {
                final byte[] bytes = in.readAllBytes();
                // Any status of 400 or above ends in ScSecurityException, either here or through
                // the IOException wrapped below.
                if (connection instanceof HttpURLConnection http && http.getResponseCode() >= 400) {
                    throw new ScSecurityException(
                            "CRL endpoint returned HTTP " + http.getResponseCode() + " for " + uri);
                }
                return bytes;
            } finally {
                if (connection instanceof HttpURLConnection http) {
                    http.disconnect();
                }
            }
        } catch (final IOException e) {
            throw new ScSecurityException("Failed to fetch CRL from " + uri, e);
        }
    }

    private List<X509CRL> parseAll(final byte[] bytes, final URI source) throws ScSecurityException {
        // The bytes are decoded as UTF-8 only to search for PEM armour; when nothing matches, the
        // original bytes are parsed below.
        final Matcher matcher = PEM_PATTERN.matcher(new String(bytes, StandardCharsets.UTF_8));
        final List<X509CRL> crls = new ArrayList<>();
        while (matcher.find()) {
            // Each X509 CRL block is parsed on its own, so a file with three such blocks yields
            // three entries. Blocks with other labels, such as CERTIFICATE, are skipped.
            if (matcher.group(1).trim().equalsIgnoreCase(X509_CRL_LABEL)) {
                crls.add(parse(matcher.group().getBytes(StandardCharsets.UTF_8), source));
            }
        }
        // With no X509 CRL block found, the whole original byte array is parsed as a single DER
        // CRL.
        if (crls.isEmpty()) {
            crls.add(parse(bytes, source));
        }
        return crls;
    }

    private X509CRL parse(final byte[] bytes, final URI source) throws ScSecurityException {
        Objects.requireNonNull(bytes, "crl bytes cannot be null");
        // The input may be PEM instead of DER; unwrap X509 CRL PEM blocks here.
        // Other PEM block types (e.g. CERTIFICATE) are ignored.
        byte[] der = bytes;
        // The PEM scan is repeated here because parse can receive raw input. From parseAll it sees
        // either one CRL block or none.
        final String text = new String(bytes, StandardCharsets.UTF_8);
        final Matcher matcher = PEM_PATTERN.matcher(text);
        final StringBuilder base64 = new StringBuilder();
        boolean found = false;
        while (matcher.find()) {
            if (matcher.group(1).trim().equalsIgnoreCase(X509_CRL_LABEL)) {
                // Whitespace inside the body is stripped because the basic Base64 decoder rejects
                // line breaks.
                base64.append(matcher.group(2).replaceAll("\\s+", ""));
                found = true;
            }
        }
        if (found) {
            try {
                der = Base64.getDecoder().decode(base64.toString());
            } catch (IllegalArgumentException e) {
                throw new ScSecurityException("Invalid Base64 in CRL PEM from " + source, e);
            }
        }
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final CRL crl = factory.generateCRL(new ByteArrayInputStream(der));
            if (!(crl instanceof X509CRL x509crl)) {
                throw new ScSecurityException("Fetched CRL from " + source + " is not an X509CRL");
            }
            // A CRL without nextUpdate is never flagged. One whose nextUpdate has passed is logged
            // but still returned.
            if (x509crl.getNextUpdate() != null && x509crl.getNextUpdate().toInstant()
                    .isBefore(Instant.now())) {
                // An expired CRL is only reported, not rejected.
                log.warn("CRL from {} is expired (nextUpdate={})", source, x509crl.getNextUpdate());
            }
            return x509crl;
        } catch (final CertificateException | CRLException e) {
            throw new ScSecurityException("Failed to parse CRL from " + source, e);
        }
    }
}
