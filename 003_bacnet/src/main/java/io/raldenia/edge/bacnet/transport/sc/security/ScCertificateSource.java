package io.raldenia.edge.bacnet.transport.sc.security;

import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Supplies the operational private key, operational certificate, and trusted CA chain for a
 * BACnet/SC connection.
 */
public interface ScCertificateSource {

    /**
     * Re-fetches the certificate material from whatever backing store the implementation wraps.
     * Implementations that have no notion of refresh return {@code false} (the default).
     * <p>
     * Returns {@code true} when the material <em>changed</em>, {@code false} when it did not.
     * Implementations may throw {@link ScSecurityException} on a fetch or parse failure.
     */
    default boolean refresh() {
        // False means nothing changed, so callers can keep the material they already read.
        return false;
    }

    /**
     * JCA-compatible private key; may be a {@link RemoteSignerPrivateKey} wrapping a delegate
     * signer.
     */
    PrivateKey privateKey() throws ScSecurityException;

    /**
     * The edge's operational certificate (the one whose public key matches {@link #privateKey()}).
     */
    X509Certificate operationalCertificate() throws ScSecurityException;

    /**
     * Certificates trusted to sign the <em>peer's</em> operational certificate.
     */
    List<X509Certificate> caCertificates() throws ScSecurityException;

    /**
     * Certificate Revocation Lists to check peer certificates against. Implementations that do
     * not track any CRLs return an empty list — the default.
     */
    default List<X509CRL> crls() {
        // The returned list is immutable. Callers that merge CRLs must copy it first.
        return List.of();
    }
}
