package io.raldenia.edge.bacnet.pki;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.IPAddress;

/**
 * What a certificate (or the CSR for it) carries: subject, subject alternative names, key and
 * signature algorithms, validity, CA flag, key usage bits and extended key usages.
 *
 * @param keyAlgorithm JCA key algorithm name, e.g. {@code "EC"}
 * @param keyUsage     {@link KeyUsage} bit mask, e.g. {@link KeyUsage#digitalSignature}
 */
public record CertificateProfile(X500Name subject,
                                 List<GeneralName> subjectAlternativeNames,
                                 String keyAlgorithm,
                                 int keySize,
                                 String signatureAlgorithm,
                                 Duration validity,
                                 boolean isCa,
                                 int keyUsage,
                                 List<KeyPurposeId> extendedKeyUsage) {

    public CertificateProfile {
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(keyAlgorithm, "keyAlgorithm");
        Objects.requireNonNull(signatureAlgorithm, "signatureAlgorithm");
        Objects.requireNonNull(validity, "validity");
        subjectAlternativeNames = List.copyOf(subjectAlternativeNames);
        extendedKeyUsage = List.copyOf(extendedKeyUsage);
    }

    /**
     * Operational certificate of a BACnet/SC device: EC P-256, SHA256withECDSA, one year,
     * digitalSignature, TLS client and server authentication (a node dials the hub and, with
     * direct connect, also accepts). IP literals among {@code sans} become iPAddress names, all
     * others dNSName. Nothing reads a device id from a certificate, so it is not encoded.
     */
    public static CertificateProfile forBacnetScDevice(final long deviceId, final X500Name subject,
                                                       final List<String> sans) {
        return new CertificateProfile(subject, sans.stream().map(CertificateProfile::generalName).toList(),
                "EC", 256, "SHA256withECDSA", Duration.ofDays(365), false, KeyUsage.digitalSignature,
                List.of(KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth));
    }

    private static GeneralName generalName(final String san) {
        // Only literals GeneralName can encode as an iPAddress (full IPv4 or IPv6) qualify.
        if (IPAddress.isValid(san)) {
            return new GeneralName(GeneralName.iPAddress, san);
        }
        return new GeneralName(GeneralName.dNSName, san);
    }
}
