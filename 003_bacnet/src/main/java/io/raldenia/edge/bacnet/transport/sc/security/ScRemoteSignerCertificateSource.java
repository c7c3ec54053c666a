package io.raldenia.edge.bacnet.transport.sc.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

/**
 * {@link ScCertificateSource} backed by a {@link RemoteSigner}.
 *
 * <p>The private key stays with the remote signer; this source only hands out
 * a {@link RemoteSignerPrivateKey} wrapping it, plus the operational certificate and CA chain.
 */
public final class ScRemoteSignerCertificateSource implements ScCertificateSource {

    private final RemoteSigner signer;
    private final X509Certificate operationalCertificate;
    private final List<X509Certificate> caCertificates;

    /**
     * Creates a new remote-signer-backed certificate source.
     *
     * @param signer                 the remote signer; must not be {@code null}
     * @param operationalCertificate the operational certificate; must not be {@code null}
     * @param caCertificates         the CA trust chain; must not be {@code null}
     */
    public ScRemoteSignerCertificateSource(
            final RemoteSigner signer,
            final X509Certificate operationalCertificate,
            final List<X509Certificate> caCertificates) {

        // Null arguments are rejected at construction, not on first use.
        this.signer = Objects.requireNonNull(signer, "signer");
        this.operationalCertificate = Objects.requireNonNull(operationalCertificate, "operationalCertificate");
        // The copy is unmodifiable and rejects null elements, so later changes by the caller never
        // reach this source.
        this.caCertificates = List.copyOf(
                Objects.requireNonNull(caCertificates, "caCertificates"));
    }

    @Override
    public PrivateKey privateKey() {
        // A new wrapper is built on each call. ScTlsContext recognises this type and uses a
        // dedicated key manager instead of a key store.
        return new RemoteSignerPrivateKey(signer);
    }

    @Override
    public X509Certificate operationalCertificate() {
        return operationalCertificate;
    }

    @Override
    public List<X509Certificate> caCertificates() {
        return caCertificates;
    }

}
