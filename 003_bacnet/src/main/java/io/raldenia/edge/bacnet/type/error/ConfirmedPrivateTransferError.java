/*
 * Represents a BACnet ConfirmedPrivateTransfer-Error and converts it to and from tagged bytes.
 * Encoding writes the bracketed error, then the vendor and service numbers under context tags 1
 * and 2, then the parameters bracketed in tag 3 only when they are present. Decoding reads in the
 * same order and treats the parameters as optional by peeking at the next tag before committing to
 * it.
 */
package io.raldenia.edge.bacnet.type.error;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet ConfirmedPrivateTransfer-Error:
 *
 * <pre>
 * ConfirmedPrivateTransfer-Error ::= SEQUENCE {
 *     error            [0] Error,
 *     vendorID         [1] Unsigned,
 *     serviceNumber    [2] Unsigned,
 *     errorParameters  [3] ABSTRACT-SYNTAX.&amp;Type OPTIONAL
 * }
 * </pre>
 */
public record ConfirmedPrivateTransferError(
    BacnetError error,
    UnsignedInteger vendorId,
    UnsignedInteger serviceNumber,
    java.util.Optional<ApplicationValue> errorParameters)
    implements Encodable {

  private static final int ERROR_TAG = 0;
  private static final int VENDOR_ID_TAG = 1;
  private static final int SERVICE_NUMBER_TAG = 2;
  private static final int ERROR_PARAMETERS_TAG = 3;

  /**
   * Absent parameters must be Optional.empty(), never null, so encode can call ifPresent without a
   * null check.
   */
  public ConfirmedPrivateTransferError {
    if (error == null || vendorId == null || serviceNumber == null) {
      throw new IllegalArgumentException("error, vendorId and serviceNumber cannot be null");
    }
    if (errorParameters == null) {
      throw new IllegalArgumentException("errorParameters cannot be null (use Optional.empty())");
    }
  }

  /**
   * Shortcut for the common case with no error parameters.
   */
  public ConfirmedPrivateTransferError(
      final BacnetError error,
      final UnsignedInteger vendorId,
      final UnsignedInteger serviceNumber) {
    this(error, vendorId, serviceNumber, java.util.Optional.empty());
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    buffer.writeOpeningTag(ERROR_TAG);
    error.encode(buffer);
    buffer.writeClosingTag(ERROR_TAG);
    vendorId.encode(buffer, VENDOR_ID_TAG);
    serviceNumber.encode(buffer, SERVICE_NUMBER_TAG);
    errorParameters.ifPresent(params -> {
      buffer.writeOpeningTag(ERROR_PARAMETERS_TAG);
      params.encode(buffer);
      buffer.writeClosingTag(ERROR_PARAMETERS_TAG);
    });
  }

  public static ConfirmedPrivateTransferError decode(final DecodeBuffer buffer) {
    ConstructedTags.requireOpeningTag(buffer, ERROR_TAG);
    BacnetError error = BacnetError.decode(buffer);
    ConstructedTags.requireClosingTag(buffer, ERROR_TAG);
    UnsignedInteger vendorId = UnsignedInteger.decode(buffer, VENDOR_ID_TAG);
    UnsignedInteger serviceNumber = UnsignedInteger.decode(buffer, SERVICE_NUMBER_TAG);
    java.util.Optional<ApplicationValue> errorParameters = java.util.Optional.empty();
    // An exhausted buffer means there are no parameters. Otherwise the tag is only peeked: an
    // opening context tag 3 is consumed along with its contents, and a context tag 3 that is not
    // opening is rejected. Any other tag is left unread for the caller, and the parameters stay
    // empty.
    if (buffer.hasRemaining()) {
      Tag next = buffer.peekTag();
      if (next.isContextSpecific() && next.number() == ERROR_PARAMETERS_TAG && next.opening()) {
        // Reads past the opening tag that was only peeked above, before the contents are decoded.
        ConstructedTags.requireOpeningTag(buffer, ERROR_PARAMETERS_TAG);
        errorParameters = java.util.Optional.of(ApplicationValue.decode(buffer));
        ConstructedTags.requireClosingTag(buffer, ERROR_PARAMETERS_TAG);
      } else if (next.isContextSpecific() && next.number() == ERROR_PARAMETERS_TAG) {
        throw new BacnetParseException(
            "Expected opening tag for error parameters, got " + next);
      }
    }
    return new ConfirmedPrivateTransferError(error, vendorId, serviceNumber, errorParameters);
  }
}
