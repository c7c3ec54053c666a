package io.raldenia.edge.bacnet.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Utility methods for reading and writing PEM encoded objects using the
 * Bouncy Castle PEM tooling.
 */
public final class PemUtils {

    private static final String CERTIFICATE_TYPE = "CERTIFICATE";
    private static final String CERTIFICATE_REQUEST_TYPE = "CERTIFICATE REQUEST";
    private static final String PRIVATE_KEY_TYPE = "PRIVATE KEY";
    /**
     * DOTALL lets the body span lines. The backreference requires the END label to equal the BEGIN
     * label, and the lazy body stops at the first matching END, so each block in a multi-block
     * file matches on its own. Labels cannot contain hyphens.
     */
    private static final Pattern PEM_PATTERN = Pattern.compile("(?s)-----BEGIN ([^-]+)-----\\s*(.*?)\\s*-----END \\1-----");

    private PemUtils() {
        // Utility class
    }

    /**
     * Returns the PEM representation of the provided private key.
     *
     * @param privateKey private key to encode
     * @return PEM formatted string (PKCS#8)
     */
    public static String toPem(final PrivateKey privateKey) {
        // The key is written unencrypted under the PRIVATE KEY label, which readPrivateKey looks
        // for.
        return toPemString(PRIVATE_KEY_TYPE, privateKey.getEncoded());
    }

    /**
     * Returns the PEM representation of the provided certificate.
     *
     * @param certificate certificate to encode
     * @return PEM formatted string
     */
    public static String toPem(final X509Certificate certificate) {
        try {
            return toPemString(CERTIFICATE_TYPE, certificate.getEncoded());
        } catch (final CertificateEncodingException ex) {
            throw new PkiException("Unable to encode certificate", ex);
        }
    }

    /**
     * Returns the PEM representation of the provided CSR.
     *
     * @param csr certificate signing request
     * @return PEM formatted string
     */
    public static String toPem(final PKCS10CertificationRequest csr) {
        try {
            return toPemString(CERTIFICATE_REQUEST_TYPE, csr.getEncoded());
        } catch (final IOException ex) {
            throw new PkiException("Unable to encode CSR", ex);
        }
    }

    /**
     * Writes a list of certificates to a PEM file.
     *
     * @param file target file
     * @param certificates certificate chain
     */
    public static void writeCertificateChain(final Path file, final List<X509Certificate> certificates) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(certificates, "certificates");
        try {
            createParentDirectories(file);
            final StringBuilder builder = new StringBuilder();
            // Certificates are concatenated in list order. An empty list produces an empty file.
            for (final X509Certificate certificate : certificates) {
                builder.append(toPem(certificate));
            }
            // The default options create or truncate the file, replacing any earlier content.
            Files.writeString(file, builder.toString(), StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            throw new PkiException("Unable to write certificate chain to " + file, ex);
        }
    }

    /**
     * Writes a private key to a PEM file.
     *
     * @param file target file
     * @param privateKey private key
     */
    public static void writePrivateKey(final Path file, final PrivateKey privateKey) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(privateKey, "privateKey");
        try {
            createParentDirectories(file);
            Files.writeString(file, toPem(privateKey), StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            throw new PkiException("Unable to write private key to " + file, ex);
        }
    }

    /**
     * Loads a private key from a PEM file encoded in PKCS#8.
     *
     * @param file PEM file
     * @return decoded private key
     */
    public static PrivateKey readPrivateKey(final Path file) {
        Objects.requireNonNull(file, "file");
        // Only the first PRIVATE KEY block in the file is used.
        final byte[] der = decodePemBlock(readPem(file), PRIVATE_KEY_TYPE);
        final PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        try {
            // EC is tried first. If the EC factory rejects the spec, RSA is tried. A key of any
            // other algorithm fails with the RSA error.
            try {
                final KeyFactory factory = KeyFactory.getInstance("EC");
                return factory.generatePrivate(spec);
            } catch (final InvalidKeySpecException ignored) {
                final KeyFactory factory = KeyFactory.getInstance("RSA");
                return factory.generatePrivate(spec);
            }
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new PkiException("Failed to decode private key from " + file, ex);
        }
    }

    /**
     * Loads a single certificate from a PEM file.
     *
     * @param file PEM file
     * @return certificate instance
     */
    public static X509Certificate readCertificate(final Path file) {
        Objects.requireNonNull(file, "file");
        final byte[] der = decodePemBlock(readPem(file), CERTIFICATE_TYPE);
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final Certificate cert = factory.generateCertificate(new ByteArrayInputStream(der));
            // The pattern binding also rejects a null result, which is reported with the file
            // name.
            if (!(cert instanceof X509Certificate x509)) {
                throw new PkiException("File does not contain an X.509 certificate: " + file);
            }
            return x509;
        } catch (final CertificateException ex) {
            throw new PkiException("Failed to decode certificate from " + file, ex);
        }
    }

    /**
     * Loads a single certificate from a PEM string.
     *
     * @param pem PEM formatted string
     * @return certificate instance
     */
    public static X509Certificate readCertificate(final String pem) {
        Objects.requireNonNull(pem, "pem");
        final byte[] der = decodePemBlock(pem, CERTIFICATE_TYPE);
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final Certificate cert = factory.generateCertificate(new ByteArrayInputStream(der));
            if (!(cert instanceof X509Certificate x509)) {
                throw new PkiException("PEM does not contain an X.509 certificate");
            }
            return x509;
        } catch (final CertificateException ex) {
            throw new PkiException("Failed to decode certificate", ex);
        }
    }

    /**
     * Loads a CSR from a PEM file.
     *
     * @param file PEM file
     * @return PKCS#10 CSR instance
     */
    public static PKCS10CertificationRequest readCsr(final Path file) {
        Objects.requireNonNull(file, "file");
        final byte[] der = decodePemBlock(readPem(file), CERTIFICATE_REQUEST_TYPE);
        try {
            return new PKCS10CertificationRequest(der);
        } catch (final IOException ex) {
            throw new PkiException("Failed to decode CSR from " + file, ex);
        }
    }

    /**
     * Loads a CSR from a PEM string.
     *
     * @param pem PEM formatted string
     * @return PKCS#10 CSR instance
     */
    public static PKCS10CertificationRequest readCsr(final String pem) {
        Objects.requireNonNull(pem, "pem");
        final byte[] der = decodePemBlock(pem, CERTIFICATE_REQUEST_TYPE);
        try {
            return new PKCS10CertificationRequest(der);
        } catch (final IOException ex) {
            throw new PkiException("Failed to decode CSR", ex);
        }
    }

    /**
     * Loads a CRL from a PEM file.
     *
     * @param file PEM file
     * @return CRL instance
     */
    public static X509CRL readCrl(final Path file) {
        Objects.requireNonNull(file, "file");
        // Matching is case-insensitive, so a block labelled x509 crl is also accepted.
        final byte[] der = decodePemBlock(readPem(file), "X509 CRL");
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final CRL crl = factory.generateCRL(new ByteArrayInputStream(der));
            if (!(crl instanceof X509CRL x509CRL)) {
                throw new PkiException("File does not contain an X.509 CRL: " + file);
            }
            return x509CRL;
        } catch (final CertificateException | CRLException ex) {
            throw new PkiException("Failed to decode CRL from " + file, ex);
        }
    }

    /**
     * Returns the PEM representation of the provided CRL.
     *
     * @param crl certificate revocation list
     * @return PEM formatted string
     */
    public static String toPem(final X509CRL crl) {
        Objects.requireNonNull(crl, "crl");
        try {
            return toPemString("X509 CRL", crl.getEncoded());
        } catch (final CRLException ex) {
            throw new PkiException("Unable to encode CRL", ex);
        }
    }

    /**
     * Writes a CRL to a PEM file.
     *
     * @param file target file
     * @param crl CRL to write
     */
    public static void writeCrl(final Path file, final X509CRL crl) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(crl, "crl");
        try {
            createParentDirectories(file);
            Files.writeString(file, toPem(crl), StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            throw new PkiException("Unable to write CRL to " + file, ex);
        }
    }

    private static String readPem(final Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            throw new PkiException("Could not read PEM file: " + file, ex);
        }
    }

    private static byte[] decodePemBlock(final String pem, final String expectedLabel) {
        final Matcher matcher = PEM_PATTERN.matcher(pem);
        // Blocks with other labels are skipped and the first matching block wins. For a chain
        // file, readCertificate therefore returns the first certificate.
        while (matcher.find()) {
            // The regex excludes hyphens but not spaces, so surrounding spaces are trimmed before
            // comparing.
            final String label = matcher.group(1).trim();
            if (label.equalsIgnoreCase(expectedLabel)) {
                // Line breaks and other whitespace are removed because the basic Base64 decoder
                // rejects any character outside its alphabet.
                final String base64 = matcher.group(2).replaceAll("\\s+", "");
                try {
                    return Base64.getDecoder().decode(base64);
                } catch (final IllegalArgumentException ex) {
                    throw new PkiException("Invalid Base64 in PEM block for '" + expectedLabel + "'", ex);
                }
            }
        }
        // Reached when the text has no PEM block at all, or only blocks with other labels.
        throw new PkiException("PEM block for '" + expectedLabel + "' not found");
    }

    private static void createParentDirectories(final Path file) throws IOException {
        final Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    private static String toPemString(final String type, final byte[] encoded) {
        final StringWriter writer = new StringWriter();
        // Closing the PemWriter flushes it into the StringWriter. That is why the string is taken
        // only after the try block.
        try (PemWriter pemWriter = new PemWriter(writer)) {
            pemWriter.writeObject(new PemObject(type, encoded));
        } catch (final IOException ex) {
            throw new PkiException("Unable to write PEM object", ex);
        }
        return writer.toString();
    }
}
