/*
 * Builds, encodes and decodes a Who-Has search: an optional device-instance range plus the object
 * sought, given either by identifier or by name. The constructor requires both range limits
 * together or neither, and range() is a shortcut for the bounded form. encode writes the low and
 * high limits under context tags 0 and 1 only when they are present, then lets the chosen
 * WhoHasObject write itself under tag 2 or 3. decode peeks at the first tag to detect a range,
 * then hands the rest to WhoHasObject.decode, which picks the variant from the next tag number.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * Unconfirmed-Who-Has-Request.
 *
 * <p>Broadcast request to locate an object by identifier or name.
 */
public record WhoHasRequest(
    Optional<Integer> deviceInstanceRangeLowLimit,
    Optional<Integer> deviceInstanceRangeHighLimit,
    WhoHasObject object) implements Encodable {
  private static final int LOW_LIMIT_TAG = 0;
  private static final int HIGH_LIMIT_TAG = 1;
  private static final int OBJECT_IDENTIFIER_TAG = 2;
  private static final int OBJECT_NAME_TAG = 3;

  /**
   * Rejects null components and a half-specified range: Optional.of(5) paired with
   * Optional.empty() throws, while two empties or two values pass. The order and size of the
   * limits are not checked here.
   */
  public WhoHasRequest(
      Optional<Integer> deviceInstanceRangeLowLimit,
      Optional<Integer> deviceInstanceRangeHighLimit,
      WhoHasObject object) {
    if (deviceInstanceRangeLowLimit == null
        || deviceInstanceRangeHighLimit == null
        || object == null) {
      throw new IllegalArgumentException(
          "WhoHasRequest fields cannot be null (use Optional.empty() and non-null object)");
    }
    if (deviceInstanceRangeLowLimit.isPresent() != deviceInstanceRangeHighLimit.isPresent()) {
      throw new IllegalArgumentException(
          "WhoHasRequest range limits must both be present or both be absent");
    }
    this.deviceInstanceRangeLowLimit = deviceInstanceRangeLowLimit;
    this.deviceInstanceRangeHighLimit = deviceInstanceRangeHighLimit;
    this.object = object;
  }

  public static WhoHasRequest range(final int lowLimit, final int highLimit, final WhoHasObject object) {
    return new WhoHasRequest(Optional.of(lowLimit), Optional.of(highLimit), object);
  }

  /**
   * Encodes the value into the BACnet buffer.
   */
  @Override
  public void encode(final EncodeBuffer buffer) {
    // With no range, both ifPresent calls write nothing, and the object tag comes first on the
    // wire.
    deviceInstanceRangeLowLimit.ifPresent(
        low -> new UnsignedInteger(low.intValue()).encode(buffer, LOW_LIMIT_TAG));
    deviceInstanceRangeHighLimit.ifPresent(
        high -> new UnsignedInteger(high.intValue()).encode(buffer, HIGH_LIMIT_TAG));
    object.encode(buffer);
  }

  /**
   * Decodes the value from the BACnet buffer.
   */
  public static WhoHasRequest decode(final DecodeBuffer buffer) {
    final Optional<Integer> lowLimit;
    final Optional<Integer> highLimit;
    // Only a context tag 0 signals a range; once it is seen, the high limit under tag 1 is
    // required, matching the constructor's both-or-neither rule.
    if (buffer.hasRemaining()
        && buffer.peekTag().isContextSpecific()
        && buffer.peekTag().number() == LOW_LIMIT_TAG) {
      lowLimit = Optional.of((int) UnsignedInteger.decode(buffer, LOW_LIMIT_TAG).value());
      highLimit = Optional.of((int) UnsignedInteger.decode(buffer, HIGH_LIMIT_TAG).value());
    } else {
      lowLimit = Optional.empty();
      highLimit = Optional.empty();
    }
    // Bytes must remain for the object choice; an empty buffer, or one holding only a range, fails
    // here with a parse error that names the missing field.
    if (!buffer.hasRemaining()) {
      throw new BacnetParseException("Who-Has request missing required object identifier or object name");
    }
    var object = WhoHasObject.decode(buffer);
    return new WhoHasRequest(lowLimit, highLimit, object);
  }

  /**
   * CHOICE of object identifier or object name.
   */
  public sealed interface WhoHasObject extends Encodable
      permits WhoHasObject.ByIdentifier, WhoHasObject.ByName {
    static WhoHasObject decode(final DecodeBuffer buffer) {
      // The variant is chosen from the peeked tag number alone: 2 decodes an identifier, 3 decodes
      // a name, and any other number throws.
      if (buffer.peekTag().number() == 2) {
        return new ByIdentifier(ObjectIdentifier.decode(buffer, 2));
      }
      if (buffer.peekTag().number() == 3) {
        return new ByName(CharacterString.decode(buffer, 3));
      }
      throw new BacnetParseException("Who-Has request missing expected context tag 2 or 3");
    }

    /**
     * Encode by object identifier.
     */
    record ByIdentifier(ObjectIdentifier identifier) implements WhoHasObject {
      @Override
      public void encode(final EncodeBuffer buffer) {
        // Each variant writes its own context tag, so WhoHasRequest.encode needs no case split on
        // the choice.
        identifier.encode(buffer, OBJECT_IDENTIFIER_TAG);
      }
    }

    /**
     * Encode by object name.
     */
    record ByName(CharacterString name) implements WhoHasObject {
      @Override
      public void encode(final EncodeBuffer buffer) {
        name.encode(buffer, OBJECT_NAME_TAG);
      }
    }
  }
}
