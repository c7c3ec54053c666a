package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

/**
 * Credential-Authentication-Factor:
 * <pre>
 * Credential-Authentication-Factor ::= SEQUENCE {
 *     disable               Enumerated,
 *     authentication-factor AuthenticationFactor
 * }
 * </pre>
 *
 * @param disable              whether this factor is disabled
 * @param authenticationFactor the authentication factor
 */
public record CredentialAuthenticationFactor(
        Enumerated disable,
        AuthenticationFactor authenticationFactor
) implements Encodable {

    /**
     * Both fields are required because encode writes each one unconditionally and decode always
     * reads both, so a null would otherwise only fail partway through writing.
     */
    public CredentialAuthenticationFactor {
        if (disable == null || authenticationFactor == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Neither field carries a context tag, so the reader relies on order alone: disable first,
        // then the factor, exactly as decode reads them.
        disable.encode(buffer);
        authenticationFactor.encode(buffer);
    }

    /**
     * Decode a CredentialAuthenticationFactor from the buffer.
     *
     * @param buffer the buffer to read from
     * @return the decoded CredentialAuthenticationFactor
     */
    public static CredentialAuthenticationFactor decode(final DecodeBuffer buffer) {
        Enumerated disable = Enumerated.decode(buffer);
        AuthenticationFactor authenticationFactor = AuthenticationFactor.decode(buffer);
        return new CredentialAuthenticationFactor(disable, authenticationFactor);
    }
}
