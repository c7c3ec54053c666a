/*
 * Message-only subtype of BacnetException, so callers can catch it separately from the base type.
 */
package io.raldenia.edge.bacnet.exception;

public class CommunicationDisabledException extends BacnetException {

  private static final long serialVersionUID = 1L;

  public CommunicationDisabledException(final String message) {
    super(message);
  }
}
