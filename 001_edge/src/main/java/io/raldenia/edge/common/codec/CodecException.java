package io.raldenia.edge.common.codec;

/**
 * Malformed or truncated wire input. Bad values passed in by a caller stay
 * IllegalArgumentException, so this type is related to neither that nor IOException.
 */
public class CodecException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CodecException(final String message) {
        super(message);
    }

    public CodecException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
