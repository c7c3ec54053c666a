/*
 * Gives JSSE one fixed alias whose private key is the RemoteSignerPrivateKey and whose chain is
 * the operational certificate, so handshake signing goes to the remote signer. The alias-list and
 * server choose methods offer the alias only when the requested key type equals the key's
 * algorithm, ignoring case. Both client choose methods return it without any check.
 * getCertificateChain and getPrivateKey ignore the alias they are given.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * {@code X509ExtendedKeyManager} that hands out a {@link RemoteSignerPrivateKey} together with
 * the operational certificate.
 * <p>
 * This key manager exposes a single <em>logical</em> alias ({@value #ALIAS}) for the operational
 * certificate. Key-type matching is done on the {@link PrivateKey#getAlgorithm()} value.
 */
public final class RemoteSignerKeyManager extends X509ExtendedKeyManager {

    private static final String ALIAS = "operational";

    private final RemoteSignerPrivateKey privateKey;
    private final X509Certificate operationalCertificate;

    public RemoteSignerKeyManager(final RemoteSignerPrivateKey privateKey,
                                  final X509Certificate operationalCertificate) {
        this.privateKey = Objects.requireNonNull(privateKey, "privateKey");
        this.operationalCertificate = Objects.requireNonNull(operationalCertificate, "operationalCertificate");
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        // When the type differs, for example keyType "RSA" against an "EC" key, this returns null
        // rather than an empty array.
        return matches(keyType) ? new String[] { ALIAS } : null;
    }

    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers,
                                    final Socket socket) {
        // The alias is returned whatever key types are requested. No method in this class reads
        // the issuers argument.
        return ALIAS;
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return matches(keyType) ? new String[] { ALIAS } : null;
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers,
                                    final Socket socket) {
        return matches(keyType) ? ALIAS : null;
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        // The chain holds the leaf certificate alone, with no intermediate certificates.
        return new X509Certificate[] { operationalCertificate };
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        return privateKey;
    }

    @Override
    public String chooseEngineClientAlias(final String[] keyType, final Principal[] issuers,
                                          final SSLEngine engine) {
        return ALIAS;
    }

    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers,
                                          final SSLEngine engine) {
        return matches(keyType) ? ALIAS : null;
    }

    /**
     * Matches the JSSE {@code keyType} string against the private key's algorithm name,
     * ignoring case.
     */
    private boolean matches(final String keyType) {
        // getAlgorithm delegates to the signer's keyAlgorithm, so matching depends on the name the
        // signer reports.
        return privateKey.getAlgorithm().equalsIgnoreCase(keyType);
    }
}
