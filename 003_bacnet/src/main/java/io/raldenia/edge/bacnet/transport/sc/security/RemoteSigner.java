package io.raldenia.edge.bacnet.transport.sc.security;

/**
 * Delegates the signing operation of a TLS handshake to a private key held somewhere else,
 * for example a key-management service or an HSM that exposes its signing key only through
 * an API.
 * <p>
 * Implementations are expected to keep the private key non-extractable: the contract is "sign
 * these bytes with the key whose public counterpart is the operational certificate and return a
 * signature under the advertised algorithm".
 */
public interface RemoteSigner {

    /**
     * Algorithm name of the operational key (e.g. {@code "EC"}, {@code "RSA"}), as reported by
     * {@link RemoteSignerPrivateKey#getAlgorithm()}.
     */
    String keyAlgorithm();

    /**
     * Sign the {@code data} bytes with the matching remote key.
     *
     * @throws ScSecurityException on any signing failure
     */
    byte[] sign(byte[] data) throws ScSecurityException;

    /**
     * The standard JDK signature algorithm this signer produces (e.g. {@code SHA256withECDSA},
     * {@code SHA384withRSA}).
     */
    String signatureAlgorithm();
}
