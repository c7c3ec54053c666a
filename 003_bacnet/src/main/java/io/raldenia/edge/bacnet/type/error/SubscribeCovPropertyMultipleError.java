/*
 * Represents the two-way BACnet SubscribeCOVPropertyMultiple-Error choice: either a bare error, or
 * the first failed subscription carrying its object, property reference and error. One boolean
 * records which branch was built, and the accessors, encode and getErrorClassAndCode all switch on
 * it. Encoding brackets the chosen branch in opening and closing context tag 0 or 1. Decode reads
 * that opening tag to pick the branch, delegates the body, then requires the matching closing tag.
 * The nested record does the same for the three fields of the second branch.
 */
package io.raldenia.edge.bacnet.type.error;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.constructed.ConstructedTags;
import io.raldenia.edge.bacnet.type.constructed.PropertyReference;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

/**
 * BACnet SubscribeCOVPropertyMultiple-Error. Exactly one of the two
 * choices is set:
 *
 * <pre>
 * SubscribeCOVPropertyMultiple-Error ::= CHOICE {
 *     errorType             [0] Error,
 *     firstFailedSubscription [1] SEQUENCE {
 *         monitoredObjectIdentifier  [0] BACnetObjectIdentifier,
 *         monitoredPropertyReference [1] BACnetPropertyReference,
 *         errorType                  [2] Error
 *     }
 * }
 * </pre>
 */
public final class SubscribeCovPropertyMultipleError implements Encodable {

  private static final int ERROR_TYPE_TAG = 0;
  private static final int FIRST_FAILED_SUBSCRIPTION_TAG = 1;

  /**
   * Set only by the constructors; exactly one of error and firstFailed is non-null, and which one
   * matches this flag.
   */
  private final boolean errorType; // true = error-type, false = first-failed-subscription
  private final BacnetError error;
  private final FirstFailedSubscription firstFailed;

  public SubscribeCovPropertyMultipleError(final BacnetError error) {
    if (error == null) {
      throw new IllegalArgumentException("error cannot be null");
    }
    this.errorType = true;
    this.error = error;
    this.firstFailed = null;
  }

  public SubscribeCovPropertyMultipleError(final FirstFailedSubscription firstFailed) {
    if (firstFailed == null) {
      throw new IllegalArgumentException("firstFailed cannot be null");
    }
    this.errorType = false;
    this.error = null;
    this.firstFailed = firstFailed;
  }

  public boolean isErrorType() {
    return errorType;
  }

  /**
   * Throws rather than returning null when the other branch was built, so check isErrorType first.
   */
  public BacnetError getErrorType() {
    if (!errorType) {
      throw new IllegalStateException("Not an error-type");
    }
    return error;
  }

  public boolean isFirstFailedSubscription() {
    return !errorType;
  }

  public FirstFailedSubscription getFirstFailedSubscription() {
    if (errorType) {
      throw new IllegalStateException("Not a first-failed-subscription");
    }
    return firstFailed;
  }

  /**
   * Returns the BACnetERROR (errorClass/errorCode) for either branch:
   * the error-type branch carries the Error directly, the
   * first-failed-subscription branch carries it in its errorType field.
   */
  public BacnetError getErrorClassAndCode() {
    if (errorType) {
      return error;
    }
    // Non-null here because the second constructor rejects a null FirstFailedSubscription and the
    // record rejects a null errorType.
    return firstFailed.errorType();
  }

  @Override
  public void encode(final EncodeBuffer buffer) {
    // Only the branch chosen at construction is written, so the output holds exactly one of tag 0
    // or tag 1.
    if (errorType) {
      buffer.writeOpeningTag(ERROR_TYPE_TAG);
      error.encode(buffer);
      buffer.writeClosingTag(ERROR_TYPE_TAG);
    } else {
      buffer.writeOpeningTag(FIRST_FAILED_SUBSCRIPTION_TAG);
      firstFailed.encode(buffer);
      buffer.writeClosingTag(FIRST_FAILED_SUBSCRIPTION_TAG);
    }
  }

  public static SubscribeCovPropertyMultipleError decode(final DecodeBuffer buffer) {
    // The tag is consumed, not peeked, so the branch bodies below start right after it.
    Tag tag = buffer.readTag();
    if (tag.isContextSpecific() && tag.opening()) {
      if (tag.number() == ERROR_TYPE_TAG) {
        // The opening tag was already read above, so the body starts directly with the error.
        BacnetError error = BacnetError.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, ERROR_TYPE_TAG);
        return new SubscribeCovPropertyMultipleError(error);
      } else if (tag.number() == FIRST_FAILED_SUBSCRIPTION_TAG) {
        FirstFailedSubscription firstFailed = FirstFailedSubscription.decode(buffer);
        ConstructedTags.requireClosingTag(buffer, FIRST_FAILED_SUBSCRIPTION_TAG);
        return new SubscribeCovPropertyMultipleError(firstFailed);
      } else {
        throw new BacnetParseException(
            "Unexpected opening context tag " + tag.number()
                + " for SubscribeCovPropertyMultipleError");
      }
    }
    // Reached for an application tag, or for a context tag that is not opening, such as a closing
    // tag.
    throw new BacnetParseException(
        "Expected opening context tag for SubscribeCovPropertyMultipleError, got " + tag);
  }

  /**
   * SubscribeCOVPropertyMultiple-Error/FirstFailedSubscription
   * ::= SEQUENCE {
   *     monitoredObjectIdentifier  [0] BACnetObjectIdentifier,
   *     monitoredPropertyReference [1] BACnetPropertyReference,
   *     errorType                  [2] Error
   * }
   */
  public record FirstFailedSubscription(
      ObjectIdentifier monitoredObjectIdentifier,
      PropertyReference monitoredPropertyReference,
      BacnetError errorType)
      implements Encodable {

    /**
     * These tags are numbered inside the second branch. The record's own ERROR_TYPE_TAG of 2 hides
     * the outer one of 0 throughout this record.
     */
    private static final int OBJECT_IDENTIFIER_TAG = 0;
    private static final int PROPERTY_REFERENCE_TAG = 1;
    private static final int ERROR_TYPE_TAG = 2;

    public FirstFailedSubscription {
      if (monitoredObjectIdentifier == null || monitoredPropertyReference == null || errorType == null) {
        throw new IllegalArgumentException(
            "monitoredObjectIdentifier, monitoredPropertyReference and errorType cannot be null");
      }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
      // The object identifier and property reference are written under single context tags 0 and
      // 1, while the constructed error needs opening and closing tag 2.
      monitoredObjectIdentifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
      monitoredPropertyReference.encode(buffer, PROPERTY_REFERENCE_TAG);
      buffer.writeOpeningTag(ERROR_TYPE_TAG);
      errorType.encode(buffer);
      buffer.writeClosingTag(ERROR_TYPE_TAG);
    }

    /**
     * Expects the caller to have consumed the outer opening tag 1 and to check the closing tag
     * afterwards, as the outer decode does.
     */
    public static FirstFailedSubscription decode(final DecodeBuffer buffer) {
      ObjectIdentifier monitoredObjectIdentifier =
          ObjectIdentifier.decode(buffer, OBJECT_IDENTIFIER_TAG);
      PropertyReference monitoredPropertyReference =
          PropertyReference.decode(buffer, PROPERTY_REFERENCE_TAG);
      ConstructedTags.requireOpeningTag(buffer, ERROR_TYPE_TAG);
      BacnetError errorType = BacnetError.decode(buffer);
      ConstructedTags.requireClosingTag(buffer, ERROR_TYPE_TAG);
      return new FirstFailedSubscription(
          monitoredObjectIdentifier, monitoredPropertyReference, errorType);
    }
  }
}
