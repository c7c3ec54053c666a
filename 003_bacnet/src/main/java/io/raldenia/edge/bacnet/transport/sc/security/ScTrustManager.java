/*
 * Validates the certificate chains that TLS peers present, on both the client and the server side
 * of BACnet/SC links. Both check methods go through checkPeer, which rejects an empty chain and
 * then either accepts outright when noValidation is set, or requires the leaf certificate to be
 * signed directly by one of the configured CAs before running PKIX path validation with those CAs
 * as trust anchors. The CA list is fixed at construction. The CRL list and the revocation flag are
 * volatile and can be replaced by updateCrls while handshakes are in progress.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link X509TrustManager} for BACnet/SC connections using the configured issuer CA certificates,
 * with optional CRL and OCSP revocation checking.
 */
public final class ScTrustManager implements X509TrustManager {
    private static final Logger log = LoggerFactory.getLogger(ScTrustManager.class);

    /**
     * Immutable copy that serves twice: as signature candidates in verifyDirectIssuer and as PKIX
     * trust anchors. If it is empty, every validated peer fails.
     */
    private final List<X509Certificate> caCertificates;
    private final boolean noValidation;
    /**
     * Volatile because updateCrls may rewrite it from another thread while handshakes read it.
     * After construction it holds whatever the last updateCrls call derived.
     */
    private volatile boolean revocationEnabled;
    private final boolean ocspEnabled;
    /**
     * Replaced as a whole, never mutated, so a reader that takes one reference sees a consistent
     * list.
     */
    private volatile List<X509CRL> crls;

    /**
     * Created once per instance and reused for every handshake; construction fails with
     * IllegalStateException if the platform lacks PKIX or X.509 support.
     */
    private final CertPathValidator certPathValidator;
    private final CertificateFactory certificateFactory;

    public ScTrustManager(final List<X509Certificate> caCertificates, final boolean noValidation) {
        // Convenience form with no revocation flag, no OCSP and no CRLs.
        this(caCertificates, noValidation, false, false, List.of());
    }

    public ScTrustManager(final List<X509Certificate> caCertificates,
                          final boolean noValidation,
                          final boolean revocationEnabled,
                          final boolean ocspEnabled,
                          final List<X509CRL> crls) {
        // Null is treated as empty; the copy isolates this instance from later changes to the
        // caller's list.
        this.caCertificates = caCertificates == null ? List.of() : List.copyOf(caCertificates);
        this.noValidation = noValidation;
        this.revocationEnabled = revocationEnabled;
        this.ocspEnabled = ocspEnabled;
        this.crls = crls == null ? List.of() : List.copyOf(crls);

        if (noValidation) {
            log.warn("BACnet/SC certificate validation is disabled (noValidation=true). This must only be used in development.");
        }

        try {
            this.certPathValidator = CertPathValidator.getInstance("PKIX");
            this.certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (NoSuchAlgorithmException | CertificateException e) {
            throw new IllegalStateException("Unable to initialize PKIX certificate path validation", e);
        }
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        checkPeer(chain, "client");
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        checkPeer(chain, "server");
    }

    private void checkPeer(final X509Certificate[] chain, final String role) throws CertificateException {
        // This check runs before the noValidation shortcut, so an empty chain is rejected even
        // with validation disabled.
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Peer presented no certificate");
        }

        // The first element is the peer's own (end-entity) certificate.
        final var peer = chain[0];

        // Accepts without any signature, expiry or path check.
        if (noValidation) {
            log.warn("BACnet/SC trust manager is blindly accepting {}: {}", role, peer.getSubjectX500Principal());
            return;
        }

        log.debug("BACnet/SC trust manager validating {}: {}", role, peer.getSubjectX500Principal());

        // Annex AB.7.4: the peer certificate must be directly signed by one of the configured
        // issuer CAs. We validate with a PKIX certification path so that CRLs
        // (and OCSP, when enabled) are consulted alongside the signature.
        final var issuer = verifyDirectIssuer(peer);
        // The CRL field is read once, so the CRLs passed to validation all come from the same
        // list.
        final var crlsSnapshot = this.crls;
        // Revocation is effectively on if the flag is set or any CRL is present; for example,
        // revocationEnabled=false with two CRLs still checks revocation.
        final boolean effectiveRevocation = revocationEnabled || !crlsSnapshot.isEmpty();
        validateCertPath(chain, issuer, effectiveRevocation, crlsSnapshot);
    }

    /**
     * Verifies that the peer certificate's signature was produced by one of the configured issuer
     * CAs. Returns the matching issuer, or throws if none matches (Annex AB.7.4).
     */
    private X509Certificate verifyDirectIssuer(final X509Certificate peer) throws CertificateException {
        // The first CA in configuration order whose public key verifies the signature wins; a
        // wrong key or unsupported algorithm only moves on to the next CA.
        for (X509Certificate issuer : caCertificates) {
            try {
                peer.verify(issuer.getPublicKey());
                return issuer;
            } catch (GeneralSecurityException ignored) {
                // not this issuer - try the next one
            }
        }
        // Also reached when no CA certificates are configured.
        throw new CertificateException("Peer certificate " + peer.getSubjectX500Principal()
                + " is not directly signed by any configured issuer CA (Annex AB.7.4)");
    }

    /**
     * Replaces the CRL set used for revocation checking. Revocation checking is enabled exactly
     * when the new CRL set is non-empty.
     */
    public void updateCrls(final List<X509CRL> crls) {
        // Null becomes an empty list, and the copy means later changes to the caller's list are
        // not seen.
        final var updated = List.copyOf(crls == null ? List.<X509CRL>of() : crls);
        this.crls = updated;
        // Overrides the constructor's flag, so passing an empty list turns CRL-driven revocation
        // off; OCSP, if configured, still attaches a revocation checker in validateCertPath.
        this.revocationEnabled = !updated.isEmpty();
        // A CRL without entries returns null here and counts as 0; for example, CRLs with 3
        // entries and with none log 3.
        final long revokedEntries = updated.stream()
                .mapToLong(crl -> crl.getRevokedCertificates() == null ? 0 : crl.getRevokedCertificates().size())
                .sum();
        log.info("BACnet/SC trust manager CRLs updated: {} CRL(s), {} revoked entries", updated.size(), revokedEntries);
    }

    /**
     * Validates the peer chain against the configured CA trust anchors through a PKIX certification
     * path, optionally with revocation checking enabled.
     */
    private void validateCertPath(final X509Certificate[] chain,
                                  final X509Certificate issuer,
                                  final boolean revocation,
                                  final List<X509CRL> crlSnapshot) throws CertificateException {
        try {
            final List<X509Certificate> pathCerts = Arrays.asList(chain);
            // The whole presented chain, leaf first, becomes the path to validate against the
            // anchors.
            final CertPath certPath = certificateFactory.generateCertPath(pathCerts);

            final Set<TrustAnchor> trustAnchors = new HashSet<>();
            for (X509Certificate ca : caCertificates) {
                // Each CA becomes an anchor with no name constraints.
                trustAnchors.add(new TrustAnchor(ca, null));
            }

            if (trustAnchors.isEmpty()) {
                throw new CertificateException("No CA certificates configured; cannot validate peer");
            }

            final PKIXParameters params = new PKIXParameters(trustAnchors);
            // Revocation is checked below via an explicit PKIXRevocationChecker when requested.
            params.setRevocationEnabled(false);

            // A checker is attached when revocation is effectively on, or when OCSP is configured
            // even with no CRLs.
            if (revocation || ocspEnabled) {
                // A new checker is obtained for each validation, so the options set here do not
                // carry over to other handshakes.
                final PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) certPathValidator.getRevocationChecker();
                // Only the peer certificate is checked for revocation; intermediates are not.
                final EnumSet<PKIXRevocationChecker.Option> options =
                        EnumSet.of(PKIXRevocationChecker.Option.ONLY_END_ENTITY);

                if (!crlSnapshot.isEmpty()) {
                    // The snapshot CRLs go into a Collection CertStore on the parameters, where
                    // the revocation checker looks them up.
                    final CollectionCertStoreParameters certStoreParams =
                            new CollectionCertStoreParameters(new HashSet<>(crlSnapshot));
                    final CertStore certStore = CertStore.getInstance("Collection", certStoreParams);
                    params.addCertStore(certStore);
                    options.add(PKIXRevocationChecker.Option.PREFER_CRLS);
                }

                if (!ocspEnabled) {
                    // With OCSP off, CRLs are the only mechanism: they come first and there is no
                    // fallback to OCSP.
                    options.add(PKIXRevocationChecker.Option.PREFER_CRLS);
                    options.add(PKIXRevocationChecker.Option.NO_FALLBACK);
                }

                // Options must be set on the checker before it is added to the parameters.
                revocationChecker.setOptions(options);
                params.addCertPathChecker(revocationChecker);
            }

            // Signature, validity or revocation failures surface as CertPathValidatorException and
            // are wrapped as CertificateException below, which aborts the TLS handshake.
            certPathValidator.validate(certPath, params);
            log.debug("BACnet/SC trust manager accepted {} directly signed by {}",
                    chain[0].getSubjectX500Principal(), issuer.getSubjectX500Principal());
        } catch (final CertPathValidatorException e) {
            throw new CertificateException("Certificate path validation failed for "
                    + chain[0].getSubjectX500Principal(), e);
        } catch (final InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            // Covers parameter or algorithm setup failures, which are reported as certificate
            // failures too.
            throw new CertificateException("Failed to configure revocation checking for "
                    + chain[0].getSubjectX500Principal(), e);
        }
    }

    /**
     * Returns an empty array when validation is disabled, otherwise a fresh array of the
     * configured CAs, so callers cannot alter the internal list.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // With validation disabled no issuers are advertised.
        if (noValidation) {
            return new X509Certificate[0];
        }
        return caCertificates.toArray(new X509Certificate[0]);
    }

    @Override
    public String toString() {
        // Reports only counts and flags, never certificate contents; the volatile fields are read
        // at call time.
        return "ScTrustManager{caCerts=" + caCertificates.size()
                + ", noValidation=" + noValidation
                + ", revocationEnabled=" + revocationEnabled
                + ", ocspEnabled=" + ocspEnabled
                + ", crls=" + crls.size() + "}";
    }
}
