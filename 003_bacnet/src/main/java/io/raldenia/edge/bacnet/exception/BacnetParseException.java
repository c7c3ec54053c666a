/*
 * Unchecked error for bytes that cannot be decoded. The network-layer decoders throw it on wrong
 * lengths, wrong type bytes or truncated entries.
 */
package io.raldenia.edge.bacnet.exception;

public class BacnetParseException extends BacnetException {

  private static final long serialVersionUID = 1L;

  public BacnetParseException(final String message) {
    super(message);
  }

  public BacnetParseException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
