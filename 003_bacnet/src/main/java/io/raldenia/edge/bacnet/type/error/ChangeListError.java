/*
 * Holds and serialises a BACnet ChangeList-Error as an error wrapped in context tag 0, followed by
 * the first failed element number under context tag 1. Decode reads those parts in the same order
 * that encode writes them.
 */
package io.raldenia.edge.bacnet.type.error;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet ChangeList-Error: both fields are mandatory.
 */
public record ChangeListError(
    BacnetError error,
    UnsignedInteger firstFailedElementNumber)
    implements Encodable {

  private static final int ERROR_TAG = 0;
  private static final int FIRST_FAILED_ELEMENT_TAG = 1;

  public ChangeListError {
    if (error == null) {
      throw new IllegalArgumentException("error cannot be null");
    }
    if (firstFailedElementNumber == null) {
      throw new IllegalArgumentException("firstFailedElementNumber cannot be null");
    }
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    // The error is constructed, so it goes between opening and closing tag 0 rather than under a
    // single context tag.
    buffer.writeOpeningTag(ERROR_TAG);
    error.encode(buffer);
    buffer.writeClosingTag(ERROR_TAG);
    firstFailedElementNumber.encode(buffer, FIRST_FAILED_ELEMENT_TAG);
  }

  public static ChangeListError decode(final DecodeBuffer buffer) {
    ConstructedTags.requireOpeningTag(buffer, ERROR_TAG);
    BacnetError error = BacnetError.decode(buffer);
    ConstructedTags.requireClosingTag(buffer, ERROR_TAG);
    UnsignedInteger firstFailed = UnsignedInteger.decode(buffer, FIRST_FAILED_ELEMENT_TAG);
    // Going through the canonical constructor applies its null checks again.
    return new ChangeListError(error, firstFailed);
  }
}
