package io.raldenia.edge.knx;

/**
 * KNX client failure, such as a refused tunnel, a failed send or a client that is closed or not
 * connected.
 */
public class KnxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KnxException(final String message) {
        super(message);
    }

    /** Wraps a cause, such as a socket IOException, in this unchecked type. */
    public KnxException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
