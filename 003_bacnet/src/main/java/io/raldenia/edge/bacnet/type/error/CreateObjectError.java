/*
 * Models a BACnet CreateObject-Error and writes or reads it as the error bracketed by opening and
 * closing context tag 0, then the first failed element number as a context-tagged unsigned under
 * tag 1.
 */
package io.raldenia.edge.bacnet.type.error;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet CreateObject-Error. Both fields are mandatory.
 */
public record CreateObjectError(
    BacnetError error,
    UnsignedInteger firstFailedElementNumber)
    implements Encodable {

  private static final int ERROR_TAG = 0;
  private static final int FIRST_FAILED_ELEMENT_TAG = 1;

  /**
   * Both fields are required because encode writes each one unconditionally; a null would
   * otherwise surface only when encoding.
   */
  public CreateObjectError {
    if (error == null) {
      throw new IllegalArgumentException("error cannot be null");
    }
    if (firstFailedElementNumber == null) {
      throw new IllegalArgumentException("firstFailedElementNumber cannot be null");
    }
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    buffer.writeOpeningTag(ERROR_TAG);
    error.encode(buffer);
    buffer.writeClosingTag(ERROR_TAG);
    firstFailedElementNumber.encode(buffer, FIRST_FAILED_ELEMENT_TAG);
  }

  public static CreateObjectError decode(final DecodeBuffer buffer) {
    // The tag checks and field reads follow the write order of encode one for one.
    ConstructedTags.requireOpeningTag(buffer, ERROR_TAG);
    BacnetError error = BacnetError.decode(buffer);
    ConstructedTags.requireClosingTag(buffer, ERROR_TAG);
    UnsignedInteger firstFailed = UnsignedInteger.decode(buffer, FIRST_FAILED_ELEMENT_TAG);
    return new CreateObjectError(error, firstFailed);
  }
}
