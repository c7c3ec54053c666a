/*
 * Unchecked exception thrown by these classes for key, certificate, CRL, file and TLS setup
 * failures, with an optional underlying cause.
 */
package io.raldenia.edge.bacnet.transport.sc.security;

import io.raldenia.edge.bacnet.exception.BacnetException;

/**
 * Exception type thrown by the {@code transport.sc.security} package.
 */
public final class ScSecurityException extends BacnetException {

    private static final long serialVersionUID = 1L;

    public ScSecurityException(final String message) {
        super(message);
    }

    public ScSecurityException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
