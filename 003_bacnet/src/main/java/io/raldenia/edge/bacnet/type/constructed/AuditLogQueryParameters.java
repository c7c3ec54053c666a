/*
 * Encodes and decodes the two-way choice of audit log query filters: one keyed to a target device
 * and one to a source device. Each is carried inside its own opening/closing context tag pair,
 * numbered 0 or 1. The static decode peeks that outer tag without consuming it and hands off to
 * the matching record's decode, which consumes the pair itself. Each record writes a required
 * device identifier, then its optional fields in ascending tag order, then a required success
 * filter. Its decoder reads them back in that same order, using the shared isContextTag peek to
 * detect each optional field.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.SuccessFilter;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

public sealed interface AuditLogQueryParameters extends Encodable permits AuditLogQueryParameters.ByTarget, AuditLogQueryParameters.BySource {

    /**
     * Choice numbers: the opening/closing tag number each variant writes around its fields, and
     * the value the static decode switches on.
     */
    int BY_TARGET_TAG = 0;
    int BY_SOURCE_TAG = 1;

    /**
     * Adds an outer pair around the variant's own pair, so a ByTarget encoded with tag 3 comes out
     * as opening 3, opening 0, fields, closing 0, closing 3.
     */
    default void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    static AuditLogQueryParameters decode(final DecodeBuffer buffer) {
        // Checked before peekTag so that an exhausted buffer gives a parse error naming this type.
        if (!buffer.hasRemaining()) {
            throw new BacnetParseException("AuditLogQueryParameters requires a context tag");
        }
        final Tag tag = buffer.peekTag();
        // A primitive context tag 0 or 1 is refused here, because both variant decoders start by
        // requiring an opening tag.
        if (!tag.isContextSpecific() || !tag.opening()) {
            throw new BacnetParseException(
                    "AuditLogQueryParameters must begin with an opening context tag, got " + tag);
        }
        // The peeked tag is left in the buffer; the chosen decoder consumes it through
        // requireOpeningTag.
        final AuditLogQueryParameters parameters = switch (tag.number()) {
            case BY_TARGET_TAG -> ByTarget.decode(buffer);
            case BY_SOURCE_TAG -> BySource.decode(buffer);
            default -> throw new BacnetParseException("Unknown AuditLogQueryParameters context tag "
                    + tag.number());
        };
        return parameters;
    }

    /**
     * Mirror of the two-argument encode: requires and consumes the outer pair numbered
     * contextTagNumber around the choice.
     */
    static AuditLogQueryParameters decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        final AuditLogQueryParameters value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    /**
     * Filter on a device, optionally narrowed by address, object, property, array index, priority
     * and operations; only the device identifier and the success filter are always present.
     */
    record ByTarget(
            ObjectIdentifier targetDeviceIdentifier,
            Optional<Address> targetDeviceAddress,
            Optional<ObjectIdentifier> targetObjectIdentifier,
            Optional<PropertyIdentifier> targetPropertyIdentifier,
            Optional<UnsignedInteger> targetArrayIndex,
            Optional<UnsignedInteger> targetPriority,
            Optional<AuditOperationFlags> operations,
            SuccessFilter successfulActionsOnly) implements AuditLogQueryParameters {

        /**
         * Field tag numbers. Encode and decode must keep the fields in this ascending order,
         * because decode checks for each optional field only once, in sequence.
         */
        private static final int TARGET_DEVICE_IDENTIFIER_TAG = 0;
        private static final int TARGET_DEVICE_ADDRESS_TAG = 1;
        private static final int TARGET_OBJECT_IDENTIFIER_TAG = 2;
        private static final int TARGET_PROPERTY_IDENTIFIER_TAG = 3;
        private static final int TARGET_ARRAY_INDEX_TAG = 4;
        private static final int TARGET_PRIORITY_TAG = 5;
        private static final int OPERATIONS_TAG = 6;
        private static final int SUCCESSFUL_ACTIONS_ONLY_TAG = 7;
        /**
         * Inclusive priority range, enforced both on construction and on decode.
         */
        private static final long MIN_PRIORITY = 1;
        private static final long MAX_PRIORITY = 16;

        /**
         * Absent values must be empty Optionals, never null, because encode calls ifPresent on
         * every optional field.
         */
        public ByTarget {
            if (targetDeviceIdentifier == null || targetDeviceAddress == null
                    || targetObjectIdentifier == null || targetPropertyIdentifier == null
                    || targetArrayIndex == null || targetPriority == null || operations == null
                    || successfulActionsOnly == null) {
                throw new IllegalArgumentException("fields cannot be null");
            }
            // Example: a priority of 0 or 17 throws, while 1 and 16 pass.
            targetPriority.ifPresent(priority -> {
                if (priority.value() < MIN_PRIORITY || priority.value() > MAX_PRIORITY) {
                    throw new IllegalArgumentException(
                            "targetPriority must be in [1, 16], got " + priority.value());
                }
            });
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // Writes the variant's own pair; any outer pair comes from the interface's
            // two-argument encode.
            buffer.writeOpeningTag(BY_TARGET_TAG);
            targetDeviceIdentifier.encode(buffer, TARGET_DEVICE_IDENTIFIER_TAG);
            // An empty Optional writes nothing, so the decoder recognises absence only by the
            // number of the next tag.
            targetDeviceAddress.ifPresent(v -> v.encode(buffer, TARGET_DEVICE_ADDRESS_TAG));
            targetObjectIdentifier.ifPresent(v -> v.encode(buffer, TARGET_OBJECT_IDENTIFIER_TAG));
            targetPropertyIdentifier.ifPresent(v -> v.encode(buffer, TARGET_PROPERTY_IDENTIFIER_TAG));
            targetArrayIndex.ifPresent(v -> v.encode(buffer, TARGET_ARRAY_INDEX_TAG));
            targetPriority.ifPresent(v -> v.encode(buffer, TARGET_PRIORITY_TAG));
            operations.ifPresent(v -> v.encode(buffer, OPERATIONS_TAG));
            successfulActionsOnly.encode(buffer, SUCCESSFUL_ACTIONS_ONLY_TAG);
            buffer.writeClosingTag(BY_TARGET_TAG);
        }

        public static ByTarget decode(final DecodeBuffer buffer) {
            ConstructedTags.requireOpeningTag(buffer, BY_TARGET_TAG);
            // Required and read unconditionally; there is no isContextTag guard for tag 0.
            final ObjectIdentifier targetDeviceIdentifier = ObjectIdentifier.decode(buffer, TARGET_DEVICE_IDENTIFIER_TAG);
            Optional<Address> targetDeviceAddress = Optional.empty();
            // Each optional field is taken only if the very next tag carries its number; otherwise
            // that tag is left for the following checks. Reordering these blocks would let a
            // correctly encoded field go unread before the closing tag is required.
            if (isContextTag(buffer, TARGET_DEVICE_ADDRESS_TAG)) {
                targetDeviceAddress = Optional.of(Address.decode(buffer, TARGET_DEVICE_ADDRESS_TAG));
            }
            Optional<ObjectIdentifier> targetObjectIdentifier = Optional.empty();
            if (isContextTag(buffer, TARGET_OBJECT_IDENTIFIER_TAG)) {
                targetObjectIdentifier = Optional.of(ObjectIdentifier.decode(buffer, TARGET_OBJECT_IDENTIFIER_TAG));
            }
            Optional<PropertyIdentifier> targetPropertyIdentifier = Optional.empty();
            if (isContextTag(buffer, TARGET_PROPERTY_IDENTIFIER_TAG)) {
                targetPropertyIdentifier = Optional.of(PropertyIdentifier.decode(buffer, TARGET_PROPERTY_IDENTIFIER_TAG));
            }
            Optional<UnsignedInteger> targetArrayIndex = Optional.empty();
            if (isContextTag(buffer, TARGET_ARRAY_INDEX_TAG)) {
                targetArrayIndex = Optional.of(UnsignedInteger.decode(buffer, TARGET_ARRAY_INDEX_TAG));
            }
            Optional<UnsignedInteger> targetPriority = Optional.empty();
            if (isContextTag(buffer, TARGET_PRIORITY_TAG)) {
                final UnsignedInteger priority = UnsignedInteger.decode(buffer, TARGET_PRIORITY_TAG);
                // Checked here as well as in the constructor, so that an out-of-range value on the
                // wire surfaces as a BacnetParseException rather than the constructor's
                // IllegalArgumentException.
                if (priority.value() < MIN_PRIORITY || priority.value() > MAX_PRIORITY) {
                    throw new BacnetParseException(
                            "target-priority out of range [1, 16]: " + priority.value());
                }
                targetPriority = Optional.of(priority);
            }
            Optional<AuditOperationFlags> operations = Optional.empty();
            if (isContextTag(buffer, OPERATIONS_TAG)) {
                operations = Optional.of(AuditOperationFlags.decode(buffer, OPERATIONS_TAG));
            }
            // Not guarded by isContextTag: it is read unconditionally, just before the closing tag
            // 0 is required.
            final SuccessFilter successfulActionsOnly = SuccessFilter.decode(buffer, SUCCESSFUL_ACTIONS_ONLY_TAG);
            ConstructedTags.requireClosingTag(buffer, BY_TARGET_TAG);
            return new ByTarget(targetDeviceIdentifier, targetDeviceAddress, targetObjectIdentifier,
                    targetPropertyIdentifier, targetArrayIndex, targetPriority, operations,
                    successfulActionsOnly);
        }
    }

    /**
     * Filter on the originating device, optionally narrowed by address, object and operations; it
     * follows the same layout rules as ByTarget, using field tags 0 to 4.
     */
    record BySource(
            ObjectIdentifier sourceDeviceIdentifier,
            Optional<Address> sourceDeviceAddress,
            Optional<ObjectIdentifier> sourceObjectIdentifier,
            Optional<AuditOperationFlags> operations,
            SuccessFilter successfulActionsOnly) implements AuditLogQueryParameters {

        private static final int SOURCE_DEVICE_IDENTIFIER_TAG = 0;
        private static final int SOURCE_DEVICE_ADDRESS_TAG = 1;
        private static final int SOURCE_OBJECT_IDENTIFIER_TAG = 2;
        private static final int OPERATIONS_TAG = 3;
        private static final int SUCCESSFUL_ACTIONS_ONLY_TAG = 4;

        /**
         * Same null rule as ByTarget; with no priority field, there is no range check.
         */
        public BySource {
            if (sourceDeviceIdentifier == null || sourceDeviceAddress == null
                    || sourceObjectIdentifier == null || operations == null
                    || successfulActionsOnly == null) {
                throw new IllegalArgumentException("fields cannot be null");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            // Written under tag 1 so that the choice decoder routes it to BySource.decode.
            buffer.writeOpeningTag(BY_SOURCE_TAG);
            sourceDeviceIdentifier.encode(buffer, SOURCE_DEVICE_IDENTIFIER_TAG);
            sourceDeviceAddress.ifPresent(v -> v.encode(buffer, SOURCE_DEVICE_ADDRESS_TAG));
            sourceObjectIdentifier.ifPresent(v -> v.encode(buffer, SOURCE_OBJECT_IDENTIFIER_TAG));
            operations.ifPresent(v -> v.encode(buffer, OPERATIONS_TAG));
            successfulActionsOnly.encode(buffer, SUCCESSFUL_ACTIONS_ONLY_TAG);
            buffer.writeClosingTag(BY_SOURCE_TAG);
        }

        public static BySource decode(final DecodeBuffer buffer) {
            ConstructedTags.requireOpeningTag(buffer, BY_SOURCE_TAG);
            // Optional fields follow in tag order 1, 2, 3, using the same peek-then-decode pattern
            // as ByTarget.
            final ObjectIdentifier sourceDeviceIdentifier = ObjectIdentifier.decode(buffer, SOURCE_DEVICE_IDENTIFIER_TAG);
            Optional<Address> sourceDeviceAddress = Optional.empty();
            if (isContextTag(buffer, SOURCE_DEVICE_ADDRESS_TAG)) {
                sourceDeviceAddress = Optional.of(Address.decode(buffer, SOURCE_DEVICE_ADDRESS_TAG));
            }
            Optional<ObjectIdentifier> sourceObjectIdentifier = Optional.empty();
            if (isContextTag(buffer, SOURCE_OBJECT_IDENTIFIER_TAG)) {
                sourceObjectIdentifier = Optional.of(ObjectIdentifier.decode(buffer, SOURCE_OBJECT_IDENTIFIER_TAG));
            }
            Optional<AuditOperationFlags> operations = Optional.empty();
            if (isContextTag(buffer, OPERATIONS_TAG)) {
                operations = Optional.of(AuditOperationFlags.decode(buffer, OPERATIONS_TAG));
            }
            final SuccessFilter successfulActionsOnly = SuccessFilter.decode(buffer, SUCCESSFUL_ACTIONS_ONLY_TAG);
            ConstructedTags.requireClosingTag(buffer, BY_SOURCE_TAG);
            return new BySource(sourceDeviceIdentifier, sourceDeviceAddress, sourceObjectIdentifier,
                    operations, successfulActionsOnly);
        }
    }

    /**
     * An exhausted buffer reads as an absent field. A closing tag never matches, so in BySource
     * the closing tag 1 cannot be taken for the address field tag 1. Opening tags do match, so
     * fields whose encoding starts with an opening tag are still detected.
     */
    private static boolean isContextTag(final DecodeBuffer buffer, final int tagNumber) {
        if (!buffer.hasRemaining()) {
            return false;
        }
        final Tag tag = buffer.peekTag();
        return tag.isContextSpecific() && !tag.closing() && tag.number() == tagNumber;
    }
}
