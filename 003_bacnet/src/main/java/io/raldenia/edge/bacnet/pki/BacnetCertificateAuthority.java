/*
 * Issues X.509 certificates from one CA key pair. generate creates an EC P-256 key and a
 * self-signed CA certificate with serial 1. sign turns a verified PKCS#10 request into a
 * certificate shaped by a CertificateProfile, and generateCrl signs a list of the serials passed
 * to revoke. All signing and conversion go through the BouncyCastle provider by name, which the
 * static block registers when the class loads. The revoked set is the only state that changes
 * after construction and is a concurrent set, so revoke and generateCrl may run on different
 * threads.
 */
package io.raldenia.edge.bacnet.pki;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Minimal X.509 certificate authority for BACnet/SC node certificates.
 *
 * Generates a self-signed CA certificate, signs CSRs (producing BACnet node certificates),
 * and maintains a revocation list.
 */
public final class BacnetCertificateAuthority {
    static {
        // Ensure the BouncyCastle provider is registered.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            // Adding the provider only when it is absent avoids registering a second copy. The
            // later lookups of "BC" by name depend on this registration.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final KeyPair caKeyPair;
    private final X509Certificate caCertificate;
    /**
     * Only grows: revoking the same serial twice keeps one entry, and nothing removes entries.
     */
    private final Set<BigInteger> revokedSerialNumbers = ConcurrentHashMap.newKeySet();
    /**
     * Source of the random serial numbers that sign issues.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Works to the second in UTC, so any fraction of a second in an Instant is dropped when
     * formatting.
     */
    private static final DateTimeFormatter GENERALIZED_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    /**
     * Both arguments are required. generateCrl signs with SHA256withECDSA, so the private key must
     * be an EC key for CRLs to be produced.
     */
    public BacnetCertificateAuthority(final KeyPair caKeyPair, final X509Certificate caCertificate) {
        this.caKeyPair = Objects.requireNonNull(caKeyPair, "caKeyPair");
        this.caCertificate = Objects.requireNonNull(caCertificate, "caCertificate");
    }

    /**
     * Generate a new self-signed CA certificate and return a ready-to-use authority.
     *
     * @param subject  CA subject name (e.g. O=Acme BACnet Test CA,CN=BACnet Root CA)
     * @param validity CA certificate validity (e.g. 10 years)
     */
    public static BacnetCertificateAuthority generate(final X500Name subject, final Duration validity) {
        // The size argument is ignored for EC, so this always yields a P-256 key.
        final KeyPair keyPair = generateKeyPair("EC", 256);
        // The CA always gets serial 1, while issued certificates get random serials from
        // nextSerial.
        final X509Certificate certificate = selfSign(keyPair, subject, validity, true, BigInteger.ONE);
        return new BacnetCertificateAuthority(keyPair, certificate);
    }

    public X509Certificate caCertificate() {
        return caCertificate;
    }

    public KeyPair caKeyPair() {
        return caKeyPair;
    }

    /**
     * Sign a PKCS#10 certificate signing request, returning a certificate per the given profile.
     *
     * The CSR's public key is used as the subject public key. The certificate is signed by the CA.
     */
    public X509Certificate sign(final PKCS10CertificationRequest csr, final CertificateProfile profile) {
        Objects.requireNonNull(csr, "csr");
        Objects.requireNonNull(profile, "profile");

        try {
            // Validity starts at the moment of signing, to the second, and ends profile.validity()
            // later.
            final BigInteger serial = nextSerial();
            final Instant now = Instant.now();
            final Time notBefore = toTime(now);
            final Time notAfter = toTime(now.plus(profile.validity()));

            // The CSR key is rebuilt through KeyFactory using the profile's key algorithm. That
            // algorithm must match the CSR's key type, or the spec is rejected and reported as
            // PkiException.
            final PublicKey subjectPublicKey = KeyFactory.getInstance(profile.keyAlgorithm())
                    .generatePublic(new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded()));
            // Checking the CSR signature with its own public key shows that the requester holds
            // the matching private key before anything is issued.
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(subjectPublicKey))) {
                throw new PkiException("CSR signature does not match its public key");
            }

            // The issuer is taken from the encoded subject of the CA certificate, so it matches
            // that certificate's subject name.
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                    serial,
                    notBefore,
                    notAfter,
                    profile.subject(),
                    subjectPublicKey);

            final org.bouncycastle.asn1.x509.BasicConstraints basicConstraints =
                    new org.bouncycastle.asn1.x509.BasicConstraints(profile.isCa());
            // Basic constraints and key usage are always added as critical extensions. Extended
            // key usage and subject alternative names are added, non-critical, only when the
            // profile lists any.
            builder.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, basicConstraints);

            builder.addExtension(org.bouncycastle.asn1.x509.Extension.keyUsage, true,
                    new org.bouncycastle.asn1.x509.KeyUsage(profile.keyUsage()));

            if (!profile.extendedKeyUsage().isEmpty()) {
                builder.addExtension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(profile.extendedKeyUsage().toArray(new org.bouncycastle.asn1.x509.KeyPurposeId[0])));
            }
            if (!profile.subjectAlternativeNames().isEmpty()) {
                builder.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
                        new org.bouncycastle.asn1.x509.GeneralNames(profile.subjectAlternativeNames().toArray(new org.bouncycastle.asn1.x509.GeneralName[0])));
            }

            final String signatureAlgorithm = profile.signatureAlgorithm();
            // The profile's signature algorithm must suit the CA private key; a failure here is
            // wrapped in PkiException by the catch below.
            final org.bouncycastle.operator.ContentSigner signer =
                    new JcaContentSignerBuilder(signatureAlgorithm).setProvider("BC").build(caKeyPair.getPrivate());
            final X509CertificateHolder holder = builder.build(signer);

            final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            converter.setProvider("BC");
            return converter.getCertificate(holder);
        } catch (org.bouncycastle.operator.OperatorCreationException
                | java.security.cert.CertificateException
                | java.security.NoSuchAlgorithmException
                | java.security.spec.InvalidKeySpecException
                | org.bouncycastle.pkcs.PKCSException
                | java.io.IOException e) {
            throw new PkiException("Failed to sign CSR", e);
        }
    }

    public void revoke(final BigInteger serialNumber) {
        revokedSerialNumbers.add(Objects.requireNonNull(serialNumber, "serialNumber"));
    }

    public List<BigInteger> revokedSerialNumbers() {
        // Returns an unmodifiable snapshot in no particular order, so later revocations do not
        // appear in it.
        return List.copyOf(revokedSerialNumbers);
    }

    /**
     * Generate a signed Certificate Revocation List reflecting currently revoked serial numbers.
     */
    public X509CRL generateCrl(final Instant nextUpdate) {
        try {
            final Instant now = Instant.now();
            // thisUpdate and every entry's revocation date are the time of this call, not the time
            // revoke was called.
            final JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(caCertificate, Date.from(now));
            builder.setNextUpdate(Date.from(nextUpdate));
            // Iterating the concurrent set gives a weakly consistent view, so a serial revoked
            // during this loop may or may not be included.
            for (final BigInteger serial : revokedSerialNumbers) {
                builder.addCRLEntry(serial, Date.from(now), 0);
            }
            final org.bouncycastle.operator.ContentSigner signer =
                    new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(caKeyPair.getPrivate());
            final X509CRLHolder holder = builder.build(signer);
            return new JcaX509CRLConverter().setProvider("BC").getCRL(holder);
        } catch (Exception e) {
            // The broad catch also turns a null nextUpdate or a non-EC private key into
            // PkiException.
            throw new PkiException("Failed to generate CRL", e);
        }
    }

    static KeyPair generateKeyPair(final String algorithm, final int keySize) {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
            if ("EC".equalsIgnoreCase(algorithm)) {
                // keySize is ignored for EC; the curve is always P-256.
                generator.initialize(new java.security.spec.ECGenParameterSpec("P-256"));
            } else {
                // For other algorithms, keySize is passed to the generator as its key length.
                generator.initialize(keySize);
            }
            return generator.generateKeyPair();
        } catch (java.security.NoSuchAlgorithmException | java.security.NoSuchProviderException
                | java.security.InvalidAlgorithmParameterException e) {
            throw new PkiException("Unable to generate " + algorithm + " key pair", e);
        }
    }

    private static X509Certificate selfSign(final KeyPair keyPair, final X500Name subject, final Duration validity,
                                             final boolean isCa, final BigInteger serial) {
        try {
            final Instant now = Instant.now();
            final Time notBefore = toTime(now);
            final Time notAfter = toTime(now.plus(validity));

            // Subject and issuer are the same name, which makes the certificate self-signed; it is
            // signed with its own private key below.
            final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    subject, serial, notBefore, notAfter, subject, keyPair.getPublic());

            // Basic constraints carry isCa, while key usage below is fixed to certificate and CRL
            // signing whatever isCa is.
            builder.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true,
                    new org.bouncycastle.asn1.x509.BasicConstraints(isCa));
            // keyUsage: keyCertSign | cRLSign
            builder.addExtension(org.bouncycastle.asn1.x509.Extension.keyUsage, true,
                    new org.bouncycastle.asn1.x509.KeyUsage(
                            org.bouncycastle.asn1.x509.KeyUsage.keyCertSign
                                    | org.bouncycastle.asn1.x509.KeyUsage.cRLSign));

            final org.bouncycastle.operator.ContentSigner signer =
                    new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(keyPair.getPrivate());
            final X509CertificateHolder holder = builder.build(signer);

            final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            converter.setProvider("BC");
            return converter.getCertificate(holder);
        } catch (org.bouncycastle.operator.OperatorCreationException | java.security.cert.CertificateException
                | org.bouncycastle.cert.CertIOException e) {
            throw new PkiException("Failed to self-sign CA certificate", e);
        }
    }

    /** Encode an {@link Instant} as an RFC 5280 {@link Time} (always GeneralizedTime here for simplicity). */
    private static Time toTime(final Instant instant) {
        // Example: an instant 12.7 seconds past a minute is written with seconds 12 and a trailing
        // Z.
        return new Time(new ASN1GeneralizedTime(GENERALIZED_TIME_FORMATTER.format(instant)));
    }

    /**
     * Masking leaves 0 to 2^63-1, and adding one shifts that to 1 to 2^63, so a serial is never
     * zero. For example, a random value of -1 masks to 2^63-1 and becomes 2^63.
     */
    private BigInteger nextSerial() {
        // Mask the sign bit so the serial is always positive.
        return BigInteger.valueOf(random.nextLong() & 0x7fffffffffffffffL).add(BigInteger.ONE);
    }
}
