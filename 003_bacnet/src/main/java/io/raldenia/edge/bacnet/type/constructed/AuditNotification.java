/*
 * Holds one audit notification as an immutable record of seventeen fields and converts it to and
 * from BACnet context-tagged bytes. Three fields are required: the source device, the operation
 * and the target device. The rest are Optional, and an empty Optional means the field is absent.
 * Encoding writes each field under its own context tag number in ascending order and skips absent
 * optionals. Decoding reads the fields back in that same order, peeking at the next tag to decide
 * whether each optional field is present. A target priority must be between 1 and 16, and this is
 * checked both when the record is built and when it is decoded.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.AuditOperation;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;
import io.raldenia.edge.bacnet.type.primitive.Unsigned8;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * BACnet {@code AuditNotification} sequence.
 *
 * <pre>{@code
 * AuditNotification ::= SEQUENCE {
 *   source-timestamp [0] BACnetTimeStamp OPTIONAL,
 *   target-timestamp [1] BACnetTimeStamp OPTIONAL,
 *   source-device    [2] Recipient,
 *   source-object    [3] BACnetObjectIdentifier OPTIONAL,
 *   operation        [4] BACnetAuditOperation,
 *   source-comment   [5] CharacterString OPTIONAL,
 *   target-comment   [6] CharacterString OPTIONAL,
 *   invoke-id        [7] Unsigned8 OPTIONAL,
 *   source-user-id   [8] Unsigned16 OPTIONAL,
 *   source-user-role [9] Unsigned8 OPTIONAL,
 *   target-device    [10] Recipient,
 *   target-object    [11] BACnetObjectIdentifier OPTIONAL,
 *   target-property  [12] BACnetPropertyReference OPTIONAL,
 *   target-priority  [13] Unsigned OPTIONAL,       -- range (1..16)
 *   target-value     [14] ApplicationValue OPTIONAL,
 *   current-value    [15] ApplicationValue OPTIONAL,
 *   result           [16] BACnetError OPTIONAL }
 * }</pre>
 */
public record AuditNotification(
        Optional<TimeStamp> sourceTimestamp,
        Optional<TimeStamp> targetTimestamp,
        Recipient sourceDevice,
        Optional<ObjectIdentifier> sourceObject,
        AuditOperation operation,
        Optional<CharacterString> sourceComment,
        Optional<CharacterString> targetComment,
        Optional<Unsigned8> invokeId,
        Optional<Unsigned16> sourceUserId,
        Optional<Unsigned8> sourceUserRole,
        Recipient targetDevice,
        Optional<ObjectIdentifier> targetObject,
        Optional<PropertyReference> targetProperty,
        Optional<UnsignedInteger> targetPriority,
        Optional<ApplicationValue> targetValue,
        Optional<ApplicationValue> currentValue,
        Optional<BacnetError> result)
        implements Encodable {

    /**
     * Each tag number matches its field's number in the sequence above. Both encode and decode use
     * these constants, so changing one changes the bytes written and what decode will accept.
     */
    private static final int SOURCE_TIMESTAMP_TAG = 0;
    private static final int TARGET_TIMESTAMP_TAG = 1;
    private static final int SOURCE_DEVICE_TAG = 2;
    private static final int SOURCE_OBJECT_TAG = 3;
    private static final int OPERATION_TAG = 4;
    private static final int SOURCE_COMMENT_TAG = 5;
    private static final int TARGET_COMMENT_TAG = 6;
    private static final int INVOKE_ID_TAG = 7;
    private static final int SOURCE_USER_ID_TAG = 8;
    private static final int SOURCE_USER_ROLE_TAG = 9;
    private static final int TARGET_DEVICE_TAG = 10;
    private static final int TARGET_OBJECT_TAG = 11;
    private static final int TARGET_PROPERTY_TAG = 12;
    private static final int TARGET_PRIORITY_TAG = 13;
    private static final int TARGET_VALUE_TAG = 14;
    private static final int CURRENT_VALUE_TAG = 15;
    private static final int RESULT_TAG = 16;

    /** Valid range for target-priority. */
    private static final long MIN_PRIORITY = 1;
    /**
     * Both limits are inclusive. A priority of 1 or 16 passes, while 0 or 17 is rejected, in the
     * constructor and in decode alike.
     */
    private static final long MAX_PRIORITY = 16;

    /**
     * Every component must be non-null, so an absent field must be passed as Optional.empty(). A
     * null anywhere throws before the priority check runs.
     */
    public AuditNotification {
        if (sourceTimestamp == null || targetTimestamp == null || sourceDevice == null
                || sourceObject == null || operation == null || sourceComment == null
                || targetComment == null || invokeId == null || sourceUserId == null
                || sourceUserRole == null || targetDevice == null || targetObject == null
                || targetProperty == null || targetPriority == null || targetValue == null
                || currentValue == null || result == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        /* A present target-priority must be in [1, 16]. */
        targetPriority.ifPresent(p -> {
            // An empty targetPriority skips this lambda entirely, so the range check applies only
            // to a value that is present.
            if (p.value() < MIN_PRIORITY || p.value() > MAX_PRIORITY) {
                throw new IllegalArgumentException(
                        "targetPriority must be in [1, 16], got " + p.value());
            }
        });
    }

    /**
     * Writes the body with no outer tag, in ascending tag order from 0 to 16. Decode reads in this
     * same order, so the two must be reordered together.
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        sourceTimestamp.ifPresent(v -> v.encode(buffer, SOURCE_TIMESTAMP_TAG));
        targetTimestamp.ifPresent(v -> v.encode(buffer, TARGET_TIMESTAMP_TAG));
        // The source device is required, so it is always written between the optional timestamps
        // (tags 0 and 1) and the optional source object (tag 3).
        sourceDevice.encode(buffer, SOURCE_DEVICE_TAG);
        sourceObject.ifPresent(v -> v.encode(buffer, SOURCE_OBJECT_TAG));
        operation.encode(buffer, OPERATION_TAG);
        sourceComment.ifPresent(v -> v.encode(buffer, SOURCE_COMMENT_TAG));
        targetComment.ifPresent(v -> v.encode(buffer, TARGET_COMMENT_TAG));
        invokeId.ifPresent(v -> v.encode(buffer, INVOKE_ID_TAG));
        sourceUserId.ifPresent(v -> v.encode(buffer, SOURCE_USER_ID_TAG));
        sourceUserRole.ifPresent(v -> v.encode(buffer, SOURCE_USER_ROLE_TAG));
        targetDevice.encode(buffer, TARGET_DEVICE_TAG);
        targetObject.ifPresent(v -> v.encode(buffer, TARGET_OBJECT_TAG));
        targetProperty.ifPresent(v -> v.encode(buffer, TARGET_PROPERTY_TAG));
        // The value is written as-is, because the constructor has already limited it to the range
        // 1 to 16.
        targetPriority.ifPresent(v -> v.encode(buffer, TARGET_PRIORITY_TAG));
        targetValue.ifPresent(v -> v.encode(buffer, TARGET_VALUE_TAG));
        currentValue.ifPresent(v -> v.encode(buffer, CURRENT_VALUE_TAG));
        result.ifPresent(v -> v.encode(buffer, RESULT_TAG));
    }

    /**
     * Wraps the body in a matching pair of tags. For example, contextTagNumber 14 gives opening
     * tag 14, then the body, then closing tag 14. decode(buffer, contextTagNumber) reads this same
     * shape back.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Decodes the {@code AuditNotification} sequence body.
     *
     * @param buffer positioned at the sequence body
     * @throws BacnetParseException if a present target-priority is outside [1, 16]
     */
    public static AuditNotification decode(final DecodeBuffer buffer) {
        // Each optional field starts out empty and is filled only when the next tag matches its
        // number. isContextTag only peeks, so an absent field consumes no bytes.
        Optional<TimeStamp> sourceTimestamp = Optional.empty();
        if (isContextTag(buffer, SOURCE_TIMESTAMP_TAG)) {
            sourceTimestamp = Optional.of(TimeStamp.decode(buffer, SOURCE_TIMESTAMP_TAG));
        }
        Optional<TimeStamp> targetTimestamp = Optional.empty();
        if (isContextTag(buffer, TARGET_TIMESTAMP_TAG)) {
            targetTimestamp = Optional.of(TimeStamp.decode(buffer, TARGET_TIMESTAMP_TAG));
        }
        // The source device is read without a peek. If an optional field appears out of order
        // ahead of it (for example tag 3 straight after tag 1), that tag reaches this call while
        // tag 2 is expected.
        final Recipient sourceDevice = Recipient.decode(buffer, SOURCE_DEVICE_TAG);

        Optional<ObjectIdentifier> sourceObject = Optional.empty();
        if (isContextTag(buffer, SOURCE_OBJECT_TAG)) {
            sourceObject = Optional.of(ObjectIdentifier.decode(buffer, SOURCE_OBJECT_TAG));
        }
        // The operation is required and is read unconditionally, in the same way as the source
        // device.
        final AuditOperation operation = AuditOperation.decode(buffer, OPERATION_TAG);
        Optional<CharacterString> sourceComment = Optional.empty();
        if (isContextTag(buffer, SOURCE_COMMENT_TAG)) {
            sourceComment = Optional.of(CharacterString.decode(buffer, SOURCE_COMMENT_TAG));
        }
        Optional<CharacterString> targetComment = Optional.empty();
        if (isContextTag(buffer, TARGET_COMMENT_TAG)) {
            targetComment = Optional.of(CharacterString.decode(buffer, TARGET_COMMENT_TAG));
        }
        Optional<Unsigned8> invokeId = Optional.empty();
        if (isContextTag(buffer, INVOKE_ID_TAG)) {
            invokeId = Optional.of(Unsigned8.decode(buffer, INVOKE_ID_TAG));
        }
        Optional<Unsigned16> sourceUserId = Optional.empty();
        if (isContextTag(buffer, SOURCE_USER_ID_TAG)) {
            sourceUserId = Optional.of(Unsigned16.decode(buffer, SOURCE_USER_ID_TAG));
        }
        Optional<Unsigned8> sourceUserRole = Optional.empty();
        if (isContextTag(buffer, SOURCE_USER_ROLE_TAG)) {
            sourceUserRole = Optional.of(Unsigned8.decode(buffer, SOURCE_USER_ROLE_TAG));
        }
        // The target device is required, so it is read without a presence check.
        final Recipient targetDevice = Recipient.decode(buffer, TARGET_DEVICE_TAG);

        Optional<ObjectIdentifier> targetObject = Optional.empty();
        if (isContextTag(buffer, TARGET_OBJECT_TAG)) {
            targetObject = Optional.of(ObjectIdentifier.decode(buffer, TARGET_OBJECT_TAG));
        }
        Optional<PropertyReference> targetProperty = Optional.empty();
        if (isContextTag(buffer, TARGET_PROPERTY_TAG)) {
            targetProperty = Optional.of(PropertyReference.decode(buffer, TARGET_PROPERTY_TAG));
        }
        Optional<UnsignedInteger> targetPriority = Optional.empty();
        if (isContextTag(buffer, TARGET_PRIORITY_TAG)) {
            final UnsignedInteger p = UnsignedInteger.decode(buffer, TARGET_PRIORITY_TAG);
            // The range is checked here so that a bad priority in the input is reported as a
            // BacnetParseException and not as the constructor's IllegalArgumentException. For
            // example, a priority of 0 on the wire fails with "target-priority out of range [1,
            // 16]: 0".
            if (p.value() < MIN_PRIORITY || p.value() > MAX_PRIORITY) {
                throw new BacnetParseException(
                        "target-priority out of range [" + MIN_PRIORITY + ", " + MAX_PRIORITY
                                + "]: " + p.value());
            }
            targetPriority = Optional.of(p);
        }

        Optional<ApplicationValue> targetValue = Optional.empty();
        if (isContextTag(buffer, TARGET_VALUE_TAG)) {
            targetValue = Optional.of(ApplicationValue.decode(buffer, TARGET_VALUE_TAG));
        }
        Optional<ApplicationValue> currentValue = Optional.empty();
        if (isContextTag(buffer, CURRENT_VALUE_TAG)) {
            currentValue = Optional.of(ApplicationValue.decode(buffer, CURRENT_VALUE_TAG));
        }

        // The result is the last field. After it, decode returns without looking for anything
        // further, so any following bytes, such as a wrapper's closing tag, are left in the buffer
        // for the caller.
        Optional<BacnetError> result = Optional.empty();
        if (isContextTag(buffer, RESULT_TAG)) {
            result = Optional.of(BacnetError.decode(buffer, RESULT_TAG));
        }

        // The constructor runs its null and range checks again. None of these arguments is null,
        // because every optional was initialised to Optional.empty().
        return new AuditNotification(
                sourceTimestamp,
                targetTimestamp,
                sourceDevice,
                sourceObject,
                operation,
                sourceComment,
                targetComment,
                invokeId,
                sourceUserId,
                sourceUserRole,
                targetDevice,
                targetObject,
                targetProperty,
                targetPriority,
                targetValue,
                currentValue,
                result);
    }

    /** Context-tag overload: surrounding opening + closing tags around {@link #decode(DecodeBuffer)}. */
    public static AuditNotification decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // The opening tag must match contextTagNumber before the body is read. The closing-tag
        // check then confirms that the body decode stopped exactly at the matching closing tag.
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final AuditNotification value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    /** {@code true} if the buffer's next tag is the given context tag and not a closing tag. */
    private static boolean isContextTag(final DecodeBuffer buffer, final int tagNumber) {
        // When the buffer is exhausted, this returns false, so optional fields at the end of the
        // input read as absent and no peek is attempted.
        if (!buffer.hasRemaining()) {
            return false;
        }
        final Tag tag = buffer.peekTag();
        // Closing tags are excluded so that a wrapper's closing tag is not mistaken for a field.
        // For example, if the notification is wrapped in context tag 16, its closing tag 16 must
        // not be decoded as the result field.
        return tag.isContextSpecific() && !tag.closing() && tag.number() == tagNumber;
    }
}
