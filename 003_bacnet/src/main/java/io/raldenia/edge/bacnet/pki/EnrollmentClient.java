package io.raldenia.edge.bacnet.pki;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Submits a CSR to a certificate authority and returns the issued chain, leaf first.
 */
public interface EnrollmentClient {

    CompletableFuture<List<X509Certificate>> enroll(PKCS10CertificationRequest csr);
}
