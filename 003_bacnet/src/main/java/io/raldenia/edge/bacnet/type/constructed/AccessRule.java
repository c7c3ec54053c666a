/*
 * Encodes and decodes an access rule as five context-tagged fields, numbered 0 to 4, written and
 * read in that fixed order. The time range and location fields are written only when their
 * Optional holds a value. The overloads taking a context tag number wrap the bare field sequence
 * in a matching opening and closing tag and delegate to the bare forms. On decode, isContextTag
 * looks at the next tag to decide whether each optional field is present before reading it.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.enumerated.LocationSpecifier;
import io.raldenia.edge.bacnet.type.enumerated.TimeRangeSpecifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;

import java.util.Optional;

/**
 * BACnet ACCESS-RULE.
 *
 * <pre>
 * ACCESS-RULE ::= SEQUENCE {
 *     time-range-specifier    [0] BACnetTimeRangeSpecifier,
 *     time-range              [1] BACnetDeviceObjectPropertyReference OPTIONAL,
 *     location-specifier      [2] BACnetLocationSpecifier,
 *     location                [3] BACnetDeviceObjectReference OPTIONAL,
 *     enable                  [4] BOOLEAN
 * }
 * </pre>
 */
public record AccessRule(
        TimeRangeSpecifier timeRangeSpecifier,
        Optional<DeviceObjectPropertyReference> timeRange,
        LocationSpecifier locationSpecifier,
        Optional<DeviceObjectReference> location,
        boolean enable) implements Encodable {

    private static final int TIME_RANGE_SPECIFIER_TAG = 0;
    private static final int TIME_RANGE_TAG = 1;
    private static final int LOCATION_SPECIFIER_TAG = 2;
    private static final int LOCATION_TAG = 3;
    private static final int ENABLE_TAG = 4;

    /**
     * Absent optional fields must be passed as Optional.empty(), not null; enable is a primitive
     * and needs no check.
     */
    public AccessRule {
        if (timeRangeSpecifier == null || timeRange == null || locationSpecifier == null
                || location == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        timeRangeSpecifier.encode(buffer, TIME_RANGE_SPECIFIER_TAG);
        // An empty time range writes nothing, so the decoder sees tag 2 next and leaves that field
        // empty; for example a rule with no time range but with a location encodes tags 0, 2, 3,
        // 4.
        timeRange.ifPresent(v -> v.encode(buffer, TIME_RANGE_TAG));
        locationSpecifier.encode(buffer, LOCATION_SPECIFIER_TAG);
        location.ifPresent(v -> v.encode(buffer, LOCATION_TAG));
        new BacnetBoolean(enable).encode(buffer, ENABLE_TAG);
    }

    public void encode(EncodeBuffer buffer, int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AccessRule decode(DecodeBuffer buffer) {
        TimeRangeSpecifier tsr = TimeRangeSpecifier.decode(buffer, TIME_RANGE_SPECIFIER_TAG);
        Optional<DeviceObjectPropertyReference> tr = Optional.empty();
        if (isContextTag(buffer, TIME_RANGE_TAG)) {
            tr = Optional.of(DeviceObjectPropertyReference.decode(buffer, TIME_RANGE_TAG));
        }
        LocationSpecifier ls = LocationSpecifier.decode(buffer, LOCATION_SPECIFIER_TAG);
        Optional<DeviceObjectReference> loc = Optional.empty();
        if (isContextTag(buffer, LOCATION_TAG)) {
            loc = Optional.of(DeviceObjectReference.decode(buffer, LOCATION_TAG));
        }
        boolean enable = BacnetBoolean.decode(buffer, ENABLE_TAG).value();
        return new AccessRule(tsr, tr, ls, loc, enable);
    }

    public static AccessRule decode(DecodeBuffer buffer, int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        var value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    private static boolean isContextTag(DecodeBuffer buffer, int tagNumber) {
        // At the end of the buffer the optional field counts as absent, and the mandatory decode
        // that follows deals with the missing data.
        if (!buffer.hasRemaining()) {
            return false;
        }
        Tag tag = buffer.peekTag();
        // Only an opening or primitive context tag with the wanted number marks the field as
        // present, so a closing tag that carries the same number is never read as its start.
        return tag.isContextSpecific() && !tag.closing() && tag.number() == tagNumber;
    }
}
