/*
 * Supplies BACnet/SC keying material decoded from hex strings of DER bytes: a PKCS#8 private key,
 * an X.509 operational certificate and any number of CA certificates. The constructor only checks
 * that the key and certificate strings are not blank. Each accessor decodes and parses its string
 * again on every call, so malformed hex or DER shows up as ScSecurityException only when the
 * material is requested. The static pemToHex helper turns PEM text into the hex form this class
 * accepts.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** {@link ScCertificateSource} that reads PKCS#8 PrivateKey, X.509 DER certificate and CA chain from hex-encoded DER. */
public final class ScHexCertificateSource implements ScCertificateSource {

    private final String privateKeyHex;
    private final String operationalCertificateHex;
    private final List<String> caCertificateHexes;

    /** Creates a hex source. {@code caCertificateHexes} may be null. */
    public ScHexCertificateSource(
            final String privateKeyHex,
            final String operationalCertificateHex,
            final List<String> caCertificateHexes) {

        if (privateKeyHex == null || privateKeyHex.isBlank()) {
            throw new IllegalArgumentException("privateKeyHex cannot be null or blank");
        }
        if (operationalCertificateHex == null || operationalCertificateHex.isBlank()) {
            throw new IllegalArgumentException("operationalCertificateHex cannot be null or blank");
        }

        this.privateKeyHex = privateKeyHex;
        this.operationalCertificateHex = operationalCertificateHex;
        // A null CA list becomes empty; otherwise it is copied, so later changes to the caller's
        // list are not seen, and List.copyOf rejects null elements with NullPointerException.
        this.caCertificateHexes = caCertificateHexes == null ? List.of() : List.copyOf(caCertificateHexes);
    }

    @Override
    public PrivateKey privateKey() {
        // The DER is read as PKCS#8. EC is tried first and any InvalidKeySpecException falls back
        // to RSA. A key that neither accepts fails both, and the RSA attempt's exception becomes
        // the cause.
        byte[] pkcs8 = fromHex(privateKeyHex, "private key");
        java.security.spec.PKCS8EncodedKeySpec spec = new java.security.spec.PKCS8EncodedKeySpec(pkcs8);

        try {
            return java.security.KeyFactory.getInstance("EC").generatePrivate(spec);
        }
        catch (final java.security.spec.InvalidKeySpecException e) {
            try {
                return java.security.KeyFactory.getInstance("RSA").generatePrivate(spec);
            }
            catch (final java.security.NoSuchAlgorithmException | java.security.spec.InvalidKeySpecException fallback) {
                throw new ScSecurityException("Failed to decode private key from hex", fallback);
            }
        }
        catch (final java.security.NoSuchAlgorithmException e) {
            // Reached only when the EC KeyFactory itself is unavailable; the RSA lookup has its
            // own handler above.
            throw new ScSecurityException("Failed to decode private key from hex", e);
        }
    }

    @Override
    public X509Certificate operationalCertificate() {
        return parseCertificate(fromHex(operationalCertificateHex, "operational certificate"));
    }

    @Override
    public List<X509Certificate> caCertificates() {
        final List<X509Certificate> result = new java.util.ArrayList<>();
        // Each string holds exactly one DER certificate and is parsed on its own; the first
        // failure aborts the whole list.
        for (String hex : caCertificateHexes) {
            result.add(parseCertificate(fromHex(hex, "CA certificate")));
        }
        return Collections.unmodifiableList(result);
    }

    private static X509Certificate parseCertificate(final byte[] der) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            java.security.cert.Certificate cert = factory.generateCertificate(new ByteArrayInputStream(der));
            if (!(cert instanceof X509Certificate)) {
                throw new ScSecurityException("Certificate is not an X.509 certificate");
            }
            return (X509Certificate) cert;
        }
        catch (final java.security.cert.CertificateException e) {
            throw new ScSecurityException("Failed to parse certificate from hex", e);
        }
    }

    private static byte[] fromHex(final String hex, final String label) {
        // Whitespace is stripped; no other non-hex character is allowed
        //   and the string is case-insensitive.
        String stripped = hex.replaceAll("\\s+", "").toLowerCase();
        // There are two hex digits per byte, so an odd count after stripping, e.g. "abc", is
        // rejected before any parsing.
        if (stripped.length() % 2 != 0) {
            throw new ScSecurityException("Hex " + label + " length is not even");
        }
        try {
            byte[] result = new byte[stripped.length() / 2];
            for (int i = 0; i < result.length; i++) {
                // Each pair is parsed as 0 to 255 and narrowed to a signed byte: "0A ff" strips to
                // "0aff", giving 0x0a (10) and then 0xff (255, stored as -1).
                result[i] = (byte) Integer.parseInt(stripped.substring(2 * i, 2 * i + 2), 16);
            }
            return result;
        }
        catch (final NumberFormatException e) {
            throw new ScSecurityException("Invalid hex " + label, e);
        }
    }

    /** Convert a PEM-armored certificate (or key) to lowercase hex DER. */
    public static String pemToHex(final String pem) {
        // Removes the BEGIN/END armour lines and all whitespace, leaving only Base64 text; the
        // block label is never checked.
        String base64 = pem.replaceAll("(?s)-----BEGIN [^-]+-----|-----END [^-]+-----|\\s+", "");
        // The basic decoder throws IllegalArgumentException on any leftover non-Base64 character,
        // and that exception is not wrapped here.
        byte[] der = Base64.getDecoder().decode(base64);
        StringBuilder out = new StringBuilder(2 * der.length);
        for (byte b : der) {
            // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as "ff"; %02x
            // keeps leading zeros, so 10 becomes "0a".
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

}
