/*
 * Builds and holds the SSLContext for BACnet/SC TLS connections. fromSource reads the private key,
 * operational certificate, CA certificates and local CRLs from an ScCertificateSource, and can add
 * CRLs fetched from configured URIs. It then wires a key manager and a single ScTrustManager into
 * an SSLContext for the requested protocol. The instance keeps that trust manager, so updateCrls
 * can change revocation data later without rebuilding the context. Server and client SSLParameters
 * are built on demand, limited to the configured protocol and to those fixed TLS 1.3 AEAD suites
 * the JVM supports.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** Holds the TLS context and keying material for BACnet/SC. */
public final class ScTlsContext {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ScTlsContext.class);
    /**
     * The empty password is used to load the in-memory key store, to store the key entry and to
     * initialise the KeyManagerFactory; all three must match for the key to be recovered.
     */
    private static final char[] KEYSTORE_PASSWORD = new char[0];
    private static final String KEYSTORE_TYPE = "PKCS12";
    /**
     * Allow-list of cipher suites; defaultParameters keeps only the ones the JVM reports as
     * supported.
     */
    private static final String[] TLS_1_3_AEAD_CIPHERS = new String[] {
        "TLS_AES_128_GCM_SHA256",
        "TLS_AES_256_GCM_SHA384",
        "TLS_CHACHA20_POLY1305_SHA256"
    };

    private final SSLContext sslContext;
    private final String tlsVersion;
    private final X509Certificate operationalCertificate;
    private final List<X509Certificate> caCertificates;
    private final boolean validationDisabled;
    private final boolean verifyHostname;
    /**
     * Null when the five-argument constructor is used, and then updateCrls does nothing.
     */
    private final ScTrustManager trustManager;

    /**
     * Delegates with hostname verification off and no trust manager.
     */
    ScTlsContext(
        final SSLContext sslContext,
        final String tlsVersion,
        final X509Certificate operationalCertificate,
        final List<X509Certificate> caCertificates,
        final boolean validationDisabled) {
        this(sslContext, tlsVersion, operationalCertificate, caCertificates, validationDisabled, false, null);
    }

    ScTlsContext(
        final SSLContext sslContext,
        final String tlsVersion,
        final X509Certificate operationalCertificate,
        final List<X509Certificate> caCertificates,
        final boolean validationDisabled,
        final boolean verifyHostname,
        final ScTrustManager trustManager) {
        this.sslContext = sslContext;
        this.tlsVersion = tlsVersion;
        this.operationalCertificate = operationalCertificate;
        this.caCertificates = caCertificates;
        this.validationDisabled = validationDisabled;
        this.verifyHostname = verifyHostname;
        this.trustManager = trustManager;
    }

    /** Builds a TLS context from a certificate source. */
    public static ScTlsContext fromSource(
        final ScCertificateSource source,
        final String tlsVersion,
        final boolean noValidation) {
        // Defaults are no CRL URIs, fail-open on fetch errors, the default fetcher and no hostname
        // verification. With an empty URI list the fetcher is never called.
        return fromSource(source, tlsVersion, noValidation, List.of(), false, new DefaultScCrlFetcher());
    }

    /** Builds a TLS context from a certificate source and configured CRL URIs. */
    public static ScTlsContext fromSource(
        final ScCertificateSource source,
        final String tlsVersion,
        final boolean noValidation,
        final List<URI> crlUris,
        final boolean crlFailClosed,
        final ScCrlFetcher crlFetcher) {
        return fromSource(source, tlsVersion, noValidation, crlUris, crlFailClosed, crlFetcher, false);
    }

    /** Builds a TLS context from a certificate source and configured CRL URIs. */
    public static ScTlsContext fromSource(
        final ScCertificateSource source,
        final String tlsVersion,
        final boolean noValidation,
        final List<URI> crlUris,
        final boolean crlFailClosed,
        final ScCrlFetcher crlFetcher,
        final boolean verifyHostname) {

        // The source accessors may decode and parse on each call, so each is read once here and
        // the results are reused below.
        PrivateKey privateKey = source.privateKey();
        X509Certificate operationalCertificate = source.operationalCertificate();
        List<X509Certificate> caCertificates = source.caCertificates();

        // Copied into a mutable list because fetched CRLs are appended to the source's own.
        List<X509CRL> crls = new java.util.ArrayList<>(source.crls());
        // Remote CRLs are fetched only when URIs are given and validation is on; with noValidation
        // they are skipped entirely.
        if (crlUris != null && !crlUris.isEmpty() && !noValidation) {
            try {
                crls.addAll(crlFetcher.fetch(crlUris));
            }
            catch (final ScSecurityException e) {
                // With crlFailClosed, a fetch failure aborts context creation. Otherwise it is
                // logged and the context is built with the local CRLs alone. Only
                // ScSecurityException is caught here.
                if (crlFailClosed) {
                    throw e;
                }
                log.warn("Failed to fetch configured CRLs; continuing without remote CRLs because crlFailClosed=false", e);
            }
        }

        try {
            javax.net.ssl.KeyManager[] keyManagers;

            // A remote-signer key is not placed in a key store. Instead the provider is registered
            // and a dedicated key manager pairs the key with the operational certificate.
            if (privateKey instanceof RemoteSignerPrivateKey remoteKey) {
                RemoteSignerProvider.ensureRegistered();
                keyManagers = new javax.net.ssl.KeyManager[] {
                    new RemoteSignerKeyManager(remoteKey, operationalCertificate)
                };
            }
            else {
                // Ordinary keys go into a one-entry PKCS12 store, and the platform's default
                // KeyManagerFactory algorithm builds key managers from it.
                KeyStore keyStore = buildKeyStore(privateKey, operationalCertificate);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, KEYSTORE_PASSWORD);
                keyManagers = kmf.getKeyManagers();
            }

            // The third argument is true whenever any CRL, local or fetched, was collected, and
            // the same list is passed along with it.
            ScTrustManager trustManager = new ScTrustManager(caCertificates, noValidation, !crls.isEmpty(), false, crls);
            TrustManager[] trustManagers = new TrustManager[] { trustManager };

            // tlsVersion is used as the SSLContext protocol name; an unknown name raises
            // NoSuchAlgorithmException, which is wrapped below.
            SSLContext context = SSLContext.getInstance(tlsVersion);
            // A null SecureRandom lets the JSSE provider use its default source of randomness.
            context.init(keyManagers, trustManagers, null);
            context.getServerSessionContext().setSessionCacheSize(0);
            context.getServerSessionContext().setSessionTimeout(0);

            log.info("BACnet/SC TLS context initialized for {} (validation={})",
                     operationalCertificate.getSubjectX500Principal(),
                     noValidation ? "disabled" : "enabled");

            // The same trust manager instance is stored, so later updateCrls calls reach the one
            // this context validates with.
            return new ScTlsContext(context, tlsVersion, operationalCertificate, caCertificates, noValidation, verifyHostname, trustManager);
        }
        catch (final java.security.KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException |
                     KeyManagementException e) {
            throw new ScSecurityException(
                "Failed to initialize TLS context for " + operationalCertificate.getSubjectX500Principal(), e);
        }
    }

    /**
     * Only the operational certificate forms the entry's chain; CA certificates are not added.
     * load(null, ...) creates an empty store before the entry is set, and any failure is wrapped.
     */
    private static KeyStore buildKeyStore(
        final PrivateKey privateKey,
        final X509Certificate certificate) throws ScSecurityException {

        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            keyStore.load(null, KEYSTORE_PASSWORD);
            keyStore.setKeyEntry("operational", privateKey, KEYSTORE_PASSWORD,
                    new java.security.cert.Certificate[] { certificate });
            return keyStore;
        }
        catch (final Exception e) {
            throw new ScSecurityException("Failed to build PKCS12 key store", e);
        }
    }

    /** Returns the initialized SSL context. */
    public SSLContext sslContext() {
        return sslContext;
    }

    /** Returns the operational certificate. */
    public X509Certificate operationalCertificate() {
        return operationalCertificate;
    }

    /** Returns the CA certificates. */
    public List<X509Certificate> caCertificates() {
        // Read-only view of the list passed in at construction, not a copy.
        return Collections.unmodifiableList(caCertificates);
    }

    /** Returns whether certificate validation has been disabled. */
    public boolean isValidationDisabled() {
        return validationDisabled;
    }

    /** Returns whether clients enable HTTPS-style endpoint identification. */
    public boolean isHostnameVerificationEnabled() {
        return verifyHostname;
    }

    /** Returns the underlying client socket factory. */
    public SSLSocketFactory socketFactory() {
        return sslContext.getSocketFactory();
    }

    /** Returns the underlying server socket factory. */
    public SSLServerSocketFactory serverSocketFactory() {
        return sslContext.getServerSocketFactory();
    }

    /** Returns the configured TLS protocol version. */
    public String tlsVersion() {
        return tlsVersion;
    }

    /** Updates the revocation lists used by the trust manager. */
    public void updateCrls(final List<X509CRL> crls) {
        if (trustManager == null) {
            log.warn("updateCrls called on an ScTlsContext without a live trust manager — no-op");
            return;
        }
        trustManager.updateCrls(crls);
    }

    ScTrustManager trustManager() {
        return trustManager;
    }

    /** Returns SSL parameters for the server side, requiring client authentication. */
    public SSLParameters serverSslParameters() {
        SSLParameters parameters = defaultParameters();
        // Peers must present a certificate, so connections accepted with these parameters are
        // mutually authenticated.
        parameters.setNeedClientAuth(true);
        return parameters;
    }

    /** Returns SSL parameters for the client side. */
    public SSLParameters clientSslParameters() {
        SSLParameters parameters = defaultParameters();
        // Without this flag no endpoint identification algorithm is set on the client parameters.
        if (verifyHostname) {
            // Hostname checking is opt-in.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
        }
        return parameters;
    }

    private SSLParameters defaultParameters() {
        // Supported suites are read from the client socket factory, and the result is used for
        // both server and client parameters.
        String[] supportedCipherSuites = sslContext.getSocketFactory().getSupportedCipherSuites();
        String[] enabledCiphers = java.util.Arrays.stream(TLS_1_3_AEAD_CIPHERS)
            .filter(cipher -> java.util.Arrays.asList(supportedCipherSuites).contains(cipher))
            .toArray(String[]::new);
        // For example, a JVM supporting only the two AES suites keeps those two. If none of the
        // three is supported, no parameters can be built and this throws.
        if (enabledCiphers.length == 0) {
            throw new ScSecurityException("No allowed TLS 1.3 AEAD ciphers are supported by this JVM");
        }
        // Protocols are limited to the single configured version, so the handshake cannot
        // negotiate any other TLS version.
        return new SSLParameters(enabledCiphers, new String[] { tlsVersion });
    }

}
