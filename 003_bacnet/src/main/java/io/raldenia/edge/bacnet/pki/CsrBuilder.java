/*
 * Turns a CertificateProfile into a signed PKCS#10 request while the matching private key stays in
 * the instance. The constructor creates the key pair from the profile's key algorithm and size.
 * build places the profile's subject and the public key in the request and signs it with the
 * private key under the profile's signature algorithm, through the Bouncy Castle provider. Each
 * call to build yields a request over the same key pair.
 */
package io.raldenia.edge.bacnet.pki;

import java.io.IOException;
import java.security.KeyPair;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Builds a PKCS#10 CSR for a {@link CertificateProfile}. The key pair is generated once per
 * instance, so {@link #build()} and {@link #keyPair()} always belong together. The profile's
 * subject alternative names travel in a PKCS#9 extensionRequest.
 */
public final class CsrBuilder {
    private final CertificateProfile profile;
    private final KeyPair keyPair;

    public CsrBuilder(final CertificateProfile profile) {
        this.profile = Objects.requireNonNull(profile, "profile");
        // Loading BacnetCertificateAuthority also registers the BC provider that build() signs with.
        this.keyPair = BacnetCertificateAuthority.generateKeyPair(profile.keyAlgorithm(), profile.keySize());
    }

    /**
     * deviceId is only handed to the profile factory, which does not put it into the profile.
     */
    public static CsrBuilder forBacnetScDevice(final long deviceId, final X500Name subject, final List<String> sans) {
        return new CsrBuilder(CertificateProfile.forBacnetScDevice(deviceId, subject, sans));
    }

    public CertificateProfile profile() {
        return profile;
    }

    /**
     * The caller must keep this private key; it signed every request from build() and is the one
     * the issued certificate will match.
     */
    public KeyPair keyPair() {
        return keyPair;
    }

    public PKCS10CertificationRequest build() {
        try {
            final var builder = new JcaPKCS10CertificationRequestBuilder(profile.subject(), keyPair.getPublic());
            // With no SANs the extensionRequest attribute is left out entirely instead of being
            // sent empty.
            if (!profile.subjectAlternativeNames().isEmpty()) {
                final var extensions = new ExtensionsGenerator();
                // The SAN extension is marked non-critical and carries every profile name in list
                // order.
                extensions.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(profile.subjectAlternativeNames().toArray(new GeneralName[0])));
                builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
            }
            return builder.build(new JcaContentSignerBuilder(profile.signatureAlgorithm())
                    .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(keyPair.getPrivate()));
        } catch (final IOException | OperatorCreationException e) {
            // Both I/O errors from encoding the extensions and signer creation failures, such as
            // an unknown algorithm name, reach callers as the unchecked PkiException.
            throw new PkiException("Failed to build CSR", e);
        }
    }
}
