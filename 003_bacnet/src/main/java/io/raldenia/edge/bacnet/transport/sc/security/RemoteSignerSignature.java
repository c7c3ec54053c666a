/*
 * Collects the bytes passed to a JCA Signature and, on sign, sends them in one call to the
 * RemoteSigner taken from the RemoteSignerPrivateKey given at initialisation. The registered
 * algorithm name is not passed on, so the signer alone decides the signature format. The buffer is
 * emptied after every sign attempt, letting the same instance sign again.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * {@link SignatureSpi} registered by {@link RemoteSignerProvider}. Buffers the input bytes
 * and forwards them to the {@link RemoteSigner} attached to the
 * {@link RemoteSignerPrivateKey}.
 * <p>
 * Verification is unsupported; use a standard JCA provider for that.
 */
public final class RemoteSignerSignature extends SignatureSpi {

    /**
     * Both fields are set only in engineInitSign; the Signature front end refuses update and sign
     * before initialisation.
     */
    private RemoteSigner signer;
    private ByteArrayOutputStream buffer;

    @Override
    protected void engineInitVerify(final PublicKey publicKey) {
        throw new UnsupportedOperationException(
                "RemoteSignerSignature signs only; verify with a standard provider");
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof RemoteSignerPrivateKey remoteKey)) {
            throw new InvalidKeyException("RemoteSignerSignature accepts RemoteSignerPrivateKey only, got "
                    + (privateKey == null ? "null" : privateKey.getClass().getName()));
        }
        this.signer = remoteKey.signer();
        // A fresh buffer on each init drops bytes left from an earlier, unfinished signing.
        this.buffer = new ByteArrayOutputStream();
    }

    @Override
    protected void engineUpdate(final byte b) {
        buffer.write(b);
    }

    @Override
    protected void engineUpdate(final byte[] b, final int off, final int len) {
        buffer.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // The whole message is held in memory until this point and passed in a single call.
            return signer.sign(buffer.toByteArray());
        } catch (final ScSecurityException e) {
            // The error is converted so callers of Signature.sign see the SignatureException it
            // declares, with the original kept as cause.
            throw new SignatureException(e.getMessage(), e);
        } finally {
            // This also runs when signing fails, so a failed remote call still leaves an empty
            // buffer for the next sign.
            buffer.reset();
        }
    }

    @Override
    protected boolean engineVerify(final byte[] sigBytes) {
        throw new UnsupportedOperationException(
                "RemoteSignerSignature signs only; verify with a standard provider");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(final String param, final Object value) {
        throw new InvalidParameterException("RemoteSignerSignature takes no parameters");
    }

    @Override
    protected void engineSetParameter(final AlgorithmParameterSpec params) {
        throw new InvalidParameterException("RemoteSignerSignature takes no parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(final String param) {
        throw new InvalidParameterException("RemoteSignerSignature takes no parameters");
    }
}
