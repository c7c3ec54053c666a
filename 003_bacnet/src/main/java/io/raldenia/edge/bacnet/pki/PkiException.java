package io.raldenia.edge.bacnet.pki;

/**
 * Unchecked exception thrown by the {@code pki} package when key, certificate, CSR or
 * enrollment handling fails.
 */
public final class PkiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PkiException(final String message) {
        super(message);
    }

    public PkiException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
