package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.ApplicationValue;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;

/**
 * TimeValue.
 *
 * <p>Pairs a BACnetTime with an arbitrary application-tagged value.
 */
public record TimeValue(BacnetTime time, ApplicationValue value) implements Encodable {

    /**
     * Convenience factory: TimeValue from a BacnetTime and a generic application-tagged Encodable.
     */
    public static TimeValue of(BacnetTime time, Encodable value) {
        // Lets callers pass any Encodable; ApplicationValue.of wraps it as the value.
        return new TimeValue(time, ApplicationValue.of(value));
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        // The time goes first, then the value, both application-tagged with no field tags. Decode
        // depends on this order.
        time.encode(buffer);
        value.encode(buffer);
    }

    public static TimeValue decode(DecodeBuffer buffer) {
        BacnetTime time = BacnetTime.decode(buffer);
        // The value may be any application type, so it can only be read after the time.
        ApplicationValue value = ApplicationValue.decode(buffer);
        return new TimeValue(time, value);
    }
}
