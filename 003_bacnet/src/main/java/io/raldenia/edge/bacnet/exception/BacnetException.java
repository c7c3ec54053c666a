/*
 * Base unchecked exception for this module's failures. It carries a message and, optionally, a
 * cause, and the more specific exceptions extend it.
 */
package io.raldenia.edge.bacnet.exception;

public class BacnetException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public BacnetException(final String message) {
    super(message);
  }

  public BacnetException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
