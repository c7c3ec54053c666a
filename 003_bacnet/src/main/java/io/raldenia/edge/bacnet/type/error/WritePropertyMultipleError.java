/*
 * Holds a BACnet WritePropertyMultiple-Error and converts it to and from tagged bytes. The error
 * sits between opening and closing context tag 0, followed by the object-property reference of the
 * first failed write, encoded under context tag 1.
 */
package io.raldenia.edge.bacnet.type.error;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;

/**
 * BACnet WritePropertyMultiple-Error: context tags [0] error and
 * [1] firstFailedWriteAttempt, both required.
 */
public record WritePropertyMultipleError(
    BacnetError error,
    ObjectPropertyReference firstFailedWriteAttempt)
    implements Encodable {

  private static final int ERROR_TAG = 0;
  private static final int FIRST_FAILED_WRITE_ATTEMPT_TAG = 1;

  /**
   * Both fields are written unconditionally by encode, so nulls are refused here instead.
   */
  public WritePropertyMultipleError {
    if (error == null) {
      throw new IllegalArgumentException("error cannot be null");
    }
    if (firstFailedWriteAttempt == null) {
      throw new IllegalArgumentException("firstFailedWriteAttempt cannot be null");
    }
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    buffer.writeOpeningTag(ERROR_TAG);
    error.encode(buffer);
    buffer.writeClosingTag(ERROR_TAG);
    firstFailedWriteAttempt.encode(buffer, FIRST_FAILED_WRITE_ATTEMPT_TAG);
  }

  public static WritePropertyMultipleError decode(final DecodeBuffer buffer) {
    ConstructedTags.requireOpeningTag(buffer, ERROR_TAG);
    BacnetError error = BacnetError.decode(buffer);
    ConstructedTags.requireClosingTag(buffer, ERROR_TAG);
    // Unlike the error, the reference is not bracketed here; its own decode receives tag 1, which
    // matches the encode call that passes the same tag.
    ObjectPropertyReference reference = ObjectPropertyReference.decode(buffer, FIRST_FAILED_WRITE_ATTEMPT_TAG);
    return new WritePropertyMultipleError(error, reference);
  }
}
