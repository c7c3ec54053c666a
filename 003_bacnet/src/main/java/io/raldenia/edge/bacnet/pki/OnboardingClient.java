package io.raldenia.edge.bacnet.pki;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * High level helper that orchestrates the edge onboarding workflow.
 * <p>
 * The client coordinates CSR creation, enrollment with the supplied
 * {@link EnrollmentClient} implementation and persistence of the resulting
 * PKI material in PKCS#12 key stores and PEM artefacts.
 */
public final class OnboardingClient {

    private final EnrollmentClient enrollmentClient;
    private final CertificateProfile profile;
    private final Duration enrollmentTimeout;

    public OnboardingClient(final EnrollmentClient enrollmentClient,
                            final CertificateProfile profile,
                            final Duration enrollmentTimeout) {
        this.enrollmentClient = Objects.requireNonNull(enrollmentClient, "enrollmentClient");
        this.profile = Objects.requireNonNull(profile, "profile");
        // The timeout covers enrollment and building the result, but not the saving done by
        // onboardAndSave.
        this.enrollmentTimeout = Objects.requireNonNull(enrollmentTimeout, "enrollmentTimeout");
    }

    /**
     * Executes the onboarding flow and returns the key pair with the enrolled
     * certificate chain.
     *
     * @return result containing the newly generated key pair and certificate chain
     */
    public CompletableFuture<OnboardingResult> onboard() {
        // The same builder instance supplies the CSR and the key pair, so the returned private key
        // matches the certificate issued for that CSR.
        final CsrBuilder builder = new CsrBuilder(profile);
        // If the duration elapses first, orTimeout completes the returned future with
        // TimeoutException. The future returned by enroll is not completed by it.
        return enrollmentClient.enroll(builder.build())
                .thenApply(chain -> new OnboardingResult(builder.keyPair(), chain))
                .orTimeout(enrollmentTimeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Executes onboarding and persists the resulting materials to disk.
     *
     * @param directory directory where files should be saved
     * @param alias alias/name for generated files
     * @param password password used for the PKCS#12 key store
     * @return persisted key store entry
     */
    public CompletableFuture<KeyStoreRepository.KeyStoreEntry> onboardAndSave(final Path directory,
                                                                              final String alias,
                                                                              final char[] password) {
        // Saving runs in thenApply, so a PkiException from writing files completes the future
        // exceptionally instead of being thrown to the caller.
        return onboard().thenApply(result -> save(directory, alias, password, result));
    }

    private static KeyStoreRepository.KeyStoreEntry save(final Path directory,
                                                                      final String alias,
                                                                      final char[] password,
                                                                      final OnboardingResult result) {
        Objects.requireNonNull(directory, "directory");
        Objects.requireNonNull(alias, "alias");
        Objects.requireNonNull(password, "password");
        Objects.requireNonNull(result, "result");
        final var chain = result.certificateChain();
        // Checked here so this path fails with PkiException, not with the IllegalArgumentException
        // from KeyStoreRepository.save.
        if (chain.isEmpty()) {
            throw new PkiException("Certificate chain is empty");
        }
        final PrivateKey privateKey = result.keyPair().getPrivate();
        // The first element is the leaf certificate and the rest form the CA chain. With three
        // certificates, alias.crt holds one and alias-ca-chain.crt holds two.
        final var certificate = chain.get(0);
        final List<X509Certificate> caChain = chain.size() > 1 ? chain.subList(1, chain.size()) : List.of();
        PemUtils.writePrivateKey(directory.resolve(alias + ".key"), privateKey);
        PemUtils.writeCertificateChain(directory.resolve(alias + ".crt"), List.of(certificate));
        if (!caChain.isEmpty()) {
            PemUtils.writeCertificateChain(directory.resolve(alias + "-ca-chain.crt"), caChain);
        }
        // The PKCS#12 file gets the full chain, leaf included, while the PEM files split it.
        KeyStoreRepository.save(directory.resolve(alias + ".p12"), alias, password, privateKey, chain);
        // Reading the store back returns exactly what a later load with the same alias and
        // password will see.
        return KeyStoreRepository.load(directory.resolve(alias + ".p12"), alias, password);
    }

    /**
     * Holder for onboarding artefacts.
     *
     * @param keyPair newly generated key pair
     * @param certificateChain enrolled certificate chain
     */
    public record OnboardingResult(KeyPair keyPair, List<X509Certificate> certificateChain) {

        public OnboardingResult {
            certificateChain = List.copyOf(certificateChain);
        }

        public List<X509Certificate> certificateChain() {
            return List.copyOf(certificateChain);
        }
    }
}
