package io.raldenia.edge.bacnet.exception;

import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;

/**
 * Server-side refusal of a service request, answered with an Error-PDU carrying
 * {@link #errorClass()} and {@link #errorCode()}.
 */
public class ServiceException extends BacnetException {

  private static final long serialVersionUID = 1L;

  private final ErrorClass errorClass;
  private final ErrorCode errorCode;

  public ServiceException(final ErrorClass errorClass, final ErrorCode errorCode, final String message) {
    super(message);
    this.errorClass = errorClass;
    this.errorCode = errorCode;
  }

  public ErrorClass errorClass() {
    return errorClass;
  }

  public ErrorCode errorCode() {
    return errorCode;
  }
}
