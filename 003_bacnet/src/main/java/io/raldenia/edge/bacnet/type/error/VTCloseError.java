/*
 * Represents a BACnet VT-Close-Error and serialises it as the error bracketed in context tag 0,
 * optionally followed by a list of VT session identifiers bracketed in context tag 1. After the
 * error, decoding peeks at the next tag to decide whether the list is present.
 */
package io.raldenia.edge.bacnet.type.error;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.constructed.SequenceOf;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * BACnet VT-Close-Error:
 *
 * <pre>
 * VT-Close-Error ::= SEQUENCE {
 *     errorType               [0] Error,
 *     listOfVTSessionIdentifiers  [1] SEQUENCE OF VTSessionIdentifier OPTIONAL
 * }
 * </pre>
 */
public record VTCloseError(
    BacnetError error,
    java.util.Optional<java.util.List<UnsignedInteger>> listOfVTSessionIdentifiers)
    implements Encodable {

  private static final int ERROR_TAG = 0;
  private static final int VT_SESSION_LIST_TAG = 1;

  /**
   * Absence is expressed as Optional.empty(); a null Optional is rejected so encode can call
   * ifPresent directly.
   */
  public VTCloseError {
    if (error == null) {
      throw new IllegalArgumentException("error cannot be null");
    }
    if (listOfVTSessionIdentifiers == null) {
      throw new IllegalArgumentException("listOfVTSessionIdentifiers cannot be null (use Optional.empty())");
    }
  }

  public VTCloseError(final BacnetError error) {
    this(error, java.util.Optional.empty());
  }

  /**
   * List.copyOf takes an unmodifiable copy of the caller's list and throws on a null list or on
   * null elements. The canonical constructor, by contrast, keeps whatever list its Optional holds.
   */
  public VTCloseError(final BacnetError error, final java.util.List<UnsignedInteger> listOfVTSessionIdentifiers) {
    this(error, java.util.Optional.of(java.util.List.copyOf(listOfVTSessionIdentifiers)));
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    buffer.writeOpeningTag(ERROR_TAG);
    error.encode(buffer);
    buffer.writeClosingTag(ERROR_TAG);
    listOfVTSessionIdentifiers.ifPresent(sessions -> {
      buffer.writeOpeningTag(VT_SESSION_LIST_TAG);
      SequenceOf.encode(buffer, sessions);
      buffer.writeClosingTag(VT_SESSION_LIST_TAG);
    });
  }

  public static VTCloseError decode(final DecodeBuffer buffer) {
    ConstructedTags.requireOpeningTag(buffer, ERROR_TAG);
    BacnetError error = BacnetError.decode(buffer);
    ConstructedTags.requireClosingTag(buffer, ERROR_TAG);
    java.util.Optional<java.util.List<UnsignedInteger>> sessions = java.util.Optional.empty();
    // With nothing left in the buffer, the list is absent. A peeked opening context tag 1 starts
    // the list, context tag 1 in any other form is rejected, and any other tag stays in the buffer
    // for the caller.
    if (buffer.hasRemaining()) {
      Tag next = buffer.peekTag();
      if (next.isContextSpecific() && next.number() == VT_SESSION_LIST_TAG && next.opening()) {
        // The session identifiers inside the brackets are read with the single-argument
        // UnsignedInteger.decode.
        sessions = java.util.Optional.of(SequenceOf.decodeBracketed(buffer, VT_SESSION_LIST_TAG, UnsignedInteger::decode));
      } else if (next.isContextSpecific() && next.number() == VT_SESSION_LIST_TAG) {
        throw new BacnetParseException(
            "Expected opening tag for VT session list, got " + next);
      }
    }
    return new VTCloseError(error, sessions);
  }
}
