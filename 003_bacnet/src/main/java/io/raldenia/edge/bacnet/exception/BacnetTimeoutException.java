/*
 * Subtype of BacnetException that takes a message only; it has no constructor that accepts a
 * cause.
 */
package io.raldenia.edge.bacnet.exception;

public class BacnetTimeoutException extends BacnetException {

  private static final long serialVersionUID = 1L;

  public BacnetTimeoutException(final String message) {
    super(message);
  }
}
