/*
 * Adapts key material that is already loaded, either a key store entry or an onboarding result, to
 * ScCertificateSource. Each constructor splits the certificate chain: element 0 becomes the
 * operational certificate and the remaining elements, in order, become the CA certificates. An
 * empty chain is rejected with IllegalArgumentException. Everything is resolved once at
 * construction, and the accessors return the stored values.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import io.raldenia.edge.bacnet.pki.KeyStoreRepository;
import io.raldenia.edge.bacnet.pki.OnboardingClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

/** {@link ScCertificateSource} backed by a PKI key store entry or an onboarding result. */
public final class ScPkiCertificateSource implements ScCertificateSource {

    private final PrivateKey privateKey;
    private final X509Certificate operationalCertificate;
    private final List<X509Certificate> caCertificates;

    /**
     * Creates a source from a key store entry.
     *
     * @param keyStoreEntry the loaded key store entry
     */
    public ScPkiCertificateSource(final KeyStoreRepository.KeyStoreEntry keyStoreEntry) {
        Objects.requireNonNull(keyStoreEntry, "keyStoreEntry cannot be null");
        this.privateKey = keyStoreEntry.privateKey();

        List<X509Certificate> chain = keyStoreEntry.chain();
        if (chain.isEmpty()) {
            throw new IllegalArgumentException("Key store entry must contain at least one certificate");
        }
        this.operationalCertificate = chain.get(0);
        // For a chain [leaf, intermediate, root] this keeps [intermediate, root], and a
        // one-element chain gives an empty CA list. copyOf detaches the result from the entry's
        // chain.
        this.caCertificates = chain.size() > 1 ? List.copyOf(chain.subList(1, chain.size())) : List.of();
    }

    /**
     * Creates a source from an onboarding result.
     *
     * @param onboardingResult the result from the onboarding workflow
     */
    public ScPkiCertificateSource(final OnboardingClient.OnboardingResult onboardingResult) {
        Objects.requireNonNull(onboardingResult, "onboardingResult cannot be null");
        // Only the private half of the key pair is kept; the public key is not stored.
        this.privateKey = onboardingResult.keyPair().getPrivate();

        List<X509Certificate> chain = onboardingResult.certificateChain();
        if (chain.isEmpty()) {
            throw new IllegalArgumentException("Onboarding result must contain at least one certificate");
        }
        this.operationalCertificate = chain.get(0);
        // Same split as the key store constructor: element 0 is the operational certificate and
        // the rest, in order, are CA certificates.
        this.caCertificates = chain.size() > 1 ? List.copyOf(chain.subList(1, chain.size())) : List.of();
    }

    @Override
    public PrivateKey privateKey() {
        return privateKey;
    }

    @Override
    public X509Certificate operationalCertificate() {
        return operationalCertificate;
    }

    @Override
    public List<X509Certificate> caCertificates() {
        // Returns a new unmodifiable copy on each call.
        return List.copyOf(caCertificates);
    }

}
