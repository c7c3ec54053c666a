package io.raldenia.edge.bacnet.transport.sc.security;

import java.security.PrivateKey;
import java.util.Objects;

/**
 * A {@link PrivateKey} whose signing operations are routed to a {@link RemoteSigner} instead of
 * a local key blob.
 * <p>
 * {@link #getFormat()} and {@link #getEncoded()} return {@code null}: the key has no local
 * encoding.
 *
 * @see RemoteSignerKeyManager
 * @see RemoteSignerSignature
 */
public final class RemoteSignerPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** Transient: the signer is not serialised with the key. */
    private final transient RemoteSigner signer;

    public RemoteSignerPrivateKey(final RemoteSigner signer) {
        this.signer = Objects.requireNonNull(signer, "signer");
    }

    /**
     * On a deserialised instance this returns null, because the transient field is not restored.
     */
    public RemoteSigner signer() {
        return signer;
    }

    @Override
    public String getAlgorithm() {
        // Read from the signer on every call, not cached at construction.
        return signer.keyAlgorithm();
    }

    @Override
    public String getFormat() {
        return null;
    }

    /** Always {@code null} — the key bytes are never exposed. */
    @Override
    public byte[] getEncoded() {
        return null;
    }
}
