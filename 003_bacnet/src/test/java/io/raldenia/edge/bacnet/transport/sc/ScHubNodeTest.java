/*
 * Exercises BACnet/SC networking with certificates issued by an in-memory test CA. One test starts
 * a hub on an ephemeral WSS port, connects a node and polls the hub registry until the node
 * appears with its VMAC and certificate subject. The other writes hub PEM files to a temporary
 * directory and makes ScHubExample.startHub fail by holding its HTTP port. It then checks that the
 * chosen WSS port can be bound again within three seconds.
 */
package io.raldenia.edge.bacnet.transport.sc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.raldenia.edge.bacnet.examples.ScHubExample;
import io.raldenia.edge.bacnet.pki.BacnetCertificateAuthority;
import io.raldenia.edge.bacnet.pki.CsrBuilder;
import io.raldenia.edge.bacnet.pki.PemUtils;
import io.raldenia.edge.bacnet.transport.sc.security.ScPemCertificateSource;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class ScHubNodeTest {

    /**
     * Builds a CSR with device instance 1 and SANs for the loopback name and address, signs it
     * with the CA under the builder's profile, and returns the private key, the leaf and the CA
     * certificate as PEM. Hub and node certificates share this CA, so each side can chain the
     * other's certificate to the same root.
     */
    private static ScPemCertificateSource issue(final BacnetCertificateAuthority ca, final String cn) {
        CsrBuilder csr = CsrBuilder.forBacnetScDevice(1L, new X500Name("CN=" + cn), List.of("localhost", "127.0.0.1"));
        return new ScPemCertificateSource(PemUtils.toPem(csr.keyPair().getPrivate()),
                PemUtils.toPem(ca.sign(csr.build(), csr.profile())), List.of(PemUtils.toPem(ca.caCertificate())));
    }

    @Test
    void nodeConnectsToHubOverWssAndIsListedWithItsCertificate() throws Exception {
        BacnetCertificateAuthority ca = BacnetCertificateAuthority.generate(new X500Name("CN=Test CA"), Duration.ofDays(1));
        // Port 0 in the bind URI lets the system choose the port, which is read back through
        // serverPort().
        ScNetwork hub = new ScNetwork(ScConfig.builder().setVmac(ScVmac.random()).setHubFunctionEnabled(true)
                .setHubFunctionBindUri(URI.create("wss://127.0.0.1:0")).setCertificateSource(issue(ca, "hub")).build());
        hub.start();
        ScNetwork node = null;
        try {
            // The loop has no limit of its own, and only the class-wide 30-second timeout bounds
            // the wait.
            while (hub.serverPort() <= 0) {
                Thread.sleep(20);
            }
            ScVmac nodeVmac = ScVmac.random();
            node = new ScNetwork(ScConfig.builder().setVmac(nodeVmac)
                    .setPrimaryHubUri(URI.create("wss://127.0.0.1:" + hub.serverPort()))
                    .setCertificateSource(issue(ca, "node")).build());
            node.start();
            // The registry can be null before the hub function is ready, and its snapshot stays
            // empty until the node has connected.
            while (hub.hubRegistry() == null || hub.hubRegistry().snapshot().isEmpty()) {
                Thread.sleep(20);
            }
            // Only one node connects, so the first entry must be that node.
            ScHubRegistry.HubPeer peer = hub.hubRegistry().snapshot().get(0);
            assertEquals(nodeVmac, peer.vmac());
            assertEquals("CN=node", peer.certSubject());
        } finally {
            // The node stays null if setup failed before it was built, so only the hub needs
            // stopping then.
            if (node != null) {
                node.stop();
            }
            hub.stop();
        }
    }

    @Test
    void startHubReleasesTheWssPortWhenTheHttpPortIsTaken(@TempDir final Path certDir) throws Exception {
        BacnetCertificateAuthority ca = BacnetCertificateAuthority.generate(new X500Name("CN=Test CA"), Duration.ofDays(1));
        ScPemCertificateSource hubCert = issue(ca, "hub");
        // The one CA certificate is written both as the signing and as the root certificate, since
        // it issued the hub certificate and is also self-signed.
        Files.writeString(certDir.resolve("hub-key-pkcs8.pem"), PemUtils.toPem(hubCert.privateKey()));
        Files.writeString(certDir.resolve("hub-cert.pem"), PemUtils.toPem(hubCert.operationalCertificate()));
        Files.writeString(certDir.resolve("signing-cert.pem"), PemUtils.toPem(ca.caCertificate()));
        Files.writeString(certDir.resolve("root-cert.pem"), PemUtils.toPem(ca.caCertificate()));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int wssPort;
        // The probe frees a port for the WSS URI, and after the failed start this same port is
        // bound again.
        try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
            wssPort = probe.getLocalPort();
        }
        // Holding this socket open keeps the HTTP port bound, so startHub must fail with
        // IllegalStateException.
        try (ServerSocket http = new ServerSocket(0, 1, loopback)) {
            assertThrows(IllegalStateException.class, () -> ScHubExample.startHub(certDir,
                    URI.create("wss://127.0.0.1:" + wssPort), http.getLocalPort()));
        }
        // The failed start stopped its network, so the WSS port is free again once its listener has closed.
        for (long deadline = System.nanoTime() + 3_000_000_000L; ; Thread.sleep(50)) {
            try {
                // The port is bound again every 50 ms, and only after three seconds of
                // BindExceptions is the last one rethrown.
                new ServerSocket(wssPort, 1, loopback).close();
                break;
            } catch (BindException e) {
                if (System.nanoTime() > deadline) {
                    throw e;
                }
            }
        }
    }
}
