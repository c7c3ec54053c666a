/*
 * Checks that the hub admin server's EST endpoint hands out the CA certificate at any time but
 * signs CSRs only after an enrollment window has been opened. A CA generated in memory is given to
 * the admin server through a supplier, and an EstClient reaches it over loopback HTTP. The first
 * enrollment must fail with a 403 PkiException. After openEnrollment the same CSR builder enrolls
 * again, and the returned leaf is checked against the CA key, a PKIX path and the SANs from the
 * CSR.
 */
package io.raldenia.edge.bacnet.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.raldenia.edge.bacnet.transport.sc.ScAdminBasicAuthenticator;
import io.raldenia.edge.bacnet.transport.sc.ScHubAdminServer;

import java.net.InetAddress;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class EstEnrollmentTest {

    @Test
    void estEnrollsOnlyWhileTheWindowIsOpen() throws Exception {
        BacnetCertificateAuthority ca = BacnetCertificateAuthority.generate(new X500Name("O=Acme BACnet Test CA,CN=BACnet Root CA"), Duration.ofDays(1));
        // The server binds to the loopback address, and its real port is only known through port()
        // after start().
        ScHubAdminServer admin = new ScHubAdminServer(() -> null, null, null, () -> ca, 0, null,
                new ScAdminBasicAuthenticator("test", "admin", "pw"), InetAddress.getLoopbackAddress());
        admin.start();
        try {
            // The client is built after start() because the URL needs the bound port, and the
            // Authorization value is passed ready-made with its Basic prefix.
            EstClient client = new EstClient("http://127.0.0.1:" + admin.port() + "/.well-known/est", Optional.empty(),
                    Optional.of("Basic YWRtaW46cHc="), Duration.ofSeconds(5));
            // The CA list must be exactly the single generated CA certificate, with nothing else
            // in it.
            assertEquals(List.of(ca.caCertificate()), client.cacerts().get(10, TimeUnit.SECONDS));

            // The one builder is kept for both enrollments, so both CSRs carry the same key pair,
            // which the assertion on the leaf's public key relies on.
            CsrBuilder csr = CsrBuilder.forBacnetScDevice(7L, new X500Name("CN=node"), List.of("localhost", "127.0.0.1"));
            // The failed future surfaces through get() as an ExecutionException, so the
            // PkiException and its HTTP status are read from the cause.
            ExecutionException closed = assertThrows(ExecutionException.class,
                    () -> client.enroll(csr.build()).get(10, TimeUnit.SECONDS));
            assertInstanceOf(PkiException.class, closed.getCause());
            assertTrue(closed.getCause().getMessage().contains("403"), closed.getCause().getMessage());

            // A one-minute window outlasts the 30-second class timeout, so it cannot close partway
            // through the test.
            admin.openEnrollment(Duration.ofMinutes(1));
            PKCS10CertificationRequest request = csr.build();
            // The CSR must be signed by the builder's own private key so that the server can check
            // proof of possession.
            assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.keyPair().getPublic())));
            List<X509Certificate> chain = client.enroll(request).get(10, TimeUnit.SECONDS);
            // Only the leaf at index 0 is inspected after the size check.
            assertEquals(2, chain.size());
            // verify throws if the leaf was not signed by the CA key, so no assertion is needed.
            chain.get(0).verify(ca.caCertificate().getPublicKey());
            assertEquals(csr.keyPair().getPublic(), chain.get(0).getPublicKey());
            // The issuer is the CA subject as encoded, so a PKIX path to the CA validates.
            assertEquals(ca.caCertificate().getSubjectX500Principal(), chain.get(0).getIssuerX500Principal());
            // Revocation checking is turned off because the test sets up no CRL or OCSP source,
            // and a PKIX check with it on would fail.
            PKIXParameters pkix = new PKIXParameters(Set.of(new TrustAnchor(ca.caCertificate(), null)));
            pkix.setRevocationEnabled(false);
            // The path holds only the leaf, and the CA enters only as the trust anchor.
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(List.of(chain.get(0))), pkix);
            // The hub copies the SANs from the CSR's extensionRequest.
            assertEquals(List.of(List.of(GeneralName.dNSName, "localhost"), List.of(GeneralName.iPAddress, "127.0.0.1")),
                    chain.get(0).getSubjectAlternativeNames().stream().map(List::copyOf).toList());
        } finally {
            // Stopping in finally closes the listener even when an assertion fails.
            admin.stop();
        }
    }
}
