/*
 * Supplies BACnet/SC keying material from PEM text: a PKCS#8 private key, an operational
 * certificate, CA certificates and an optional CRL. The text is either passed in or read from
 * UTF-8 files by the fromFiles factories. Nothing is parsed at construction. Each accessor calls
 * decodePem, which joins the Base64 bodies of every block carrying the wanted label, then hands
 * the DER to a CertificateFactory or KeyFactory. Parsing repeats on every call, and decoding or
 * parsing failures are raised as ScSecurityException.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** {@link ScCertificateSource} that supplies keying material from PEM-encoded inputs. */
public final class ScPemCertificateSource implements ScCertificateSource {

    /**
     * Group 1 captures the label, and the \1 back-reference requires the same label on the END
     * line. The lazy group 2 stops at the first matching END, so several blocks in one string are
     * found one at a time.
     */
    private static final Pattern PEM_PATTERN = Pattern.compile(
        "(?s)-----BEGIN ([^-]+)-----\\s*(.*?)\\s*-----END \\1-----");

    private final String privateKeyPem;
    private final String operationalCertificatePem;
    private final List<String> caCertificatePems;
    /**
     * May be null or blank, meaning no CRL; crls() then returns an empty list.
     */
    private final String crlPem;

    /** Creates a source from PEM strings; see {@link #fromFiles(Path, Path, List)} for reading them from files. */
    public ScPemCertificateSource(
        final String privateKeyPem,
        final String operationalCertificatePem,
        final List<String> caCertificatePems) {
        this(privateKeyPem, operationalCertificatePem, caCertificatePems, null);
    }

    /** Creates a source from PEM strings; see {@link #fromFiles(Path, Path, List, Path)} for reading them from files. */
    public ScPemCertificateSource(
        final String privateKeyPem,
        final String operationalCertificatePem,
        final List<String> caCertificatePems,
        final String crlPem) {

        if (privateKeyPem == null || privateKeyPem.isBlank()) {
            throw new IllegalArgumentException("privateKeyPem cannot be null or blank");
        }
        if (operationalCertificatePem == null || operationalCertificatePem.isBlank()) {
            throw new IllegalArgumentException("operationalCertificatePem cannot be null or blank");
        }

        this.privateKeyPem = privateKeyPem;
        this.operationalCertificatePem = operationalCertificatePem;
        // A null CA list becomes empty; otherwise it is copied, and List.copyOf rejects null
        // elements with NullPointerException.
        this.caCertificatePems = caCertificatePems == null ? List.of() : List.copyOf(caCertificatePems);
        this.crlPem = crlPem;
    }

    /** Factory that reads the various keying materials from the specified paths. */
    public static ScPemCertificateSource fromFiles(
            final Path privateKeyFile,
            final Path certificateFile,
            final List<Path> caCertificateFiles) {
        return fromFiles(privateKeyFile, certificateFile, caCertificateFiles, null);
    }

    /** Factory that reads the various keying materials from the specified paths. */
    public static ScPemCertificateSource fromFiles(
            final Path privateKeyFile,
            final Path certificateFile,
            final List<Path> caCertificateFiles,
            final Path crlFile) {
        // Files are read before the constructor runs. A missing file therefore raises
        // ScSecurityException, while an empty file fails the constructor's blank check with
        // IllegalArgumentException.
        return new ScPemCertificateSource(
                readFile(privateKeyFile),
                readFile(certificateFile),
                readFiles(caCertificateFiles),
                crlFile == null ? null : readFile(crlFile));
    }

    @Override
    public PrivateKey privateKey() {
        // Only blocks labelled exactly PRIVATE KEY (ignoring case) match. Blocks labelled "RSA
        // PRIVATE KEY", "EC PRIVATE KEY" or "ENCRYPTED PRIVATE KEY" are skipped and end in a
        // not-found error.
        byte[] pkcs8 = decodePem(privateKeyPem, "PRIVATE KEY");
        java.security.spec.PKCS8EncodedKeySpec spec = new java.security.spec.PKCS8EncodedKeySpec(pkcs8);

        // The key algorithm isn't known up front, so EC is tried before RSA.

        try {
            return java.security.KeyFactory.getInstance("EC").generatePrivate(spec);
        }
        catch (final java.security.spec.InvalidKeySpecException e) {
            try {
                return java.security.KeyFactory.getInstance("RSA").generatePrivate(spec);
            }
            catch (final java.security.NoSuchAlgorithmException | java.security.spec.InvalidKeySpecException fallback) {
                throw new ScSecurityException("Failed to decode private key", fallback);
            }
        }
        catch (final java.security.NoSuchAlgorithmException e) {
            throw new ScSecurityException("Failed to decode private key", e);
        }
    }

    @Override
    public X509Certificate operationalCertificate() {
        // decodePem joins every CERTIFICATE block, but generateCertificate reads a single
        // certificate from the stream, so only the first block becomes the operational
        // certificate.
        return parseCertificate(decodePem(operationalCertificatePem, "CERTIFICATE"));
    }

    @Override
    public List<X509Certificate> caCertificates() {
        List<X509Certificate> result = new java.util.ArrayList<>();
        for (final String pem : caCertificatePems) {
            // One string may hold a whole bundle. Its CERTIFICATE blocks are joined into one DER
            // stream and parseCertificates returns each of them, so a file with an intermediate
            // and a root yields two entries.
            result.addAll(parseCertificates(decodePem(pem, "CERTIFICATE")));
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<X509CRL> crls() {
        if (crlPem == null || crlPem.isBlank()) {
            return List.of();
        }

        // Several X509 CRL blocks are joined the same way, and generateCRLs returns one entry per
        // CRL found in the stream.
        byte[] der = decodePem(crlPem, "X509 CRL");
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            java.util.Collection<? extends java.security.cert.CRL> crls = factory.generateCRLs(new ByteArrayInputStream(der));
            List<X509CRL> result = new java.util.ArrayList<>(crls.size());
            for (java.security.cert.CRL crl : crls) {
                if (!(crl instanceof X509CRL)) {
                    throw new ScSecurityException("CRL is not an X.509 CRL");
                }
                result.add((X509CRL) crl);
            }
            return Collections.unmodifiableList(result);
        }
        catch (final java.security.cert.CertificateException | java.security.cert.CRLException e) {
            throw new ScSecurityException("Failed to parse CRL", e);
        }
    }

    /**
     * Used for CA material, where the stream may hold several concatenated certificates. A
     * non-X.509 entry or any parse error rejects the whole input.
     */
    private static List<X509Certificate> parseCertificates(final byte[] der) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            java.util.Collection<? extends java.security.cert.Certificate> certs =
                factory.generateCertificates(new ByteArrayInputStream(der));
            List<X509Certificate> result = new java.util.ArrayList<>(certs.size());
            for (java.security.cert.Certificate cert : certs) {
                if (!(cert instanceof X509Certificate)) {
                    throw new ScSecurityException("CA certificate is not an X.509 certificate");
                }
                result.add((X509Certificate) cert);
            }
            return result;
        }
        catch (final java.security.cert.CertificateException e) {
            throw new ScSecurityException("Failed to parse CA certificate(s)", e);
        }
    }

    /**
     * Used only for the operational certificate, which is why its error messages name it.
     */
    private static X509Certificate parseCertificate(final byte[] der) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            java.security.cert.Certificate cert = factory.generateCertificate(new ByteArrayInputStream(der));
            if (!(cert instanceof X509Certificate)) {
                throw new ScSecurityException("Operational certificate is not an X.509 certificate");
            }
            return (X509Certificate) cert;
        }
        catch (final java.security.cert.CertificateException e) {
            throw new ScSecurityException("Failed to parse operational certificate", e);
        }
    }

    /**
     * Blocks with other labels are skipped, so a file holding both a key and its certificate can
     * serve both calls. Labels are trimmed and compared ignoring case.
     */
    private static byte[] decodePem(final String pem, final String expectedLabel) {
        Matcher matcher = PEM_PATTERN.matcher(pem);
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        boolean found = false;
        while (matcher.find()) {
            if (!matcher.group(1).trim().equalsIgnoreCase(expectedLabel)) {
                continue;
            }
            try {
                // Whitespace and line breaks inside the body are removed before decoding; any
                // other non-Base64 character makes the basic decoder throw.
                byte[] block = Base64.getDecoder().decode(matcher.group(2).replaceAll("\\s+", ""));
                der.write(block, 0, block.length);
                found = true;
            }
            catch (final IllegalArgumentException e) {
                throw new ScSecurityException("Invalid Base64 in PEM block", e);
            }
        }
        // Raised both for text with no PEM armour at all and for text whose blocks all carry other
        // labels.
        if (!found) {
            throw new ScSecurityException("PEM block for '" + expectedLabel + "' not found");
        }
        return der.toByteArray();
    }

    private static String readFile(final Path path) {
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        }
        catch (final IOException e) {
            throw new ScSecurityException("Could not read PEM file: " + path, e);
        }
    }

    /**
     * A null or empty list yields no CA strings. Otherwise files are read in order, and the first
     * unreadable one aborts the whole factory call.
     */
    private static List<String> readFiles(final List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return List.of();
        }
        List<String> result = new java.util.ArrayList<>(paths.size());
        for (Path path : paths) {
            result.add(readFile(path));
        }
        return result;
    }

}
