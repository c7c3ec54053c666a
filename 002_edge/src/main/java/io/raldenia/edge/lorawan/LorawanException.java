package io.raldenia.edge.lorawan;

/**
 * LoRaWAN-stack operational failure, such as a failed cryptographic transform.
 */
public class LorawanException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LorawanException(final String message) {
        super(message);
    }

    /**
     * Wraps a checked cause, such as a GeneralSecurityException, in this unchecked type so callers
     * need not declare it.
     */
    public LorawanException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
