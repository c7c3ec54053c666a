/*
 * Wraps a BacnetError in a BacnetException and keeps the error for callers. The message joins the
 * error's errorClass and errorCode with a slash.
 */
package io.raldenia.edge.bacnet.exception;

import io.raldenia.edge.bacnet.type.constructed.BacnetError;

public class PropertyValueException extends BacnetException {

  private static final long serialVersionUID = 1L;

  private final BacnetError error;

  public PropertyValueException(final BacnetError error) {
    // A null error throws NullPointerException here, before the field is assigned.
    super("Property read failed: " + error.errorClass() + "/" + error.errorCode());
    this.error = error;
  }

  public BacnetError getError() {
    return error;
  }
}
