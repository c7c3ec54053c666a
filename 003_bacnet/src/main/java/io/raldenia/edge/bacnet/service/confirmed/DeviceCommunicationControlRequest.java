/*
 * Encodes and decodes the device communication control request: a duration, an enable or disable
 * choice and an optional password. The duration and password are held as a plain int and String.
 * They are wrapped in UnsignedInteger and CharacterString only while encoding, and unwrapped while
 * decoding. A two-argument constructor builds a request without a password.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.EnableDisable;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.Optional;

/**
 * DeviceCommunicationControl request:
 *     timeDuration          [0] Unsigned,
 *     enable-disable        [1] ENUMERATED,
 *     password              [2] CharacterString OPTIONAL
 */
public record DeviceCommunicationControlRequest(int timeDuration, EnableDisable enableDisable,
                                                Optional<String> password) implements Encodable {

    /**
     * Context tag numbers shared by encode and decode.
     */
    private static final int TIME_DURATION_TAG = 0;
    private static final int ENABLE_DISABLE_TAG = 1;
    private static final int PASSWORD_TAG = 2;

    /**
     * A negative duration is rejected because it is written as an unsigned value. Zero is allowed.
     * password must be an Optional, never null.
     */
    public DeviceCommunicationControlRequest {
        if (timeDuration < 0) {
            throw new IllegalArgumentException("DeviceCommunicationControlRequest timeDuration cannot be negative");
        } else if (enableDisable == null) {
            throw new IllegalArgumentException("DeviceCommunicationControlRequest enableDisable cannot be null");
        } else if (password == null) {
            throw new IllegalArgumentException("DeviceCommunicationControlRequest password " +
                    "cannot be null (use Optional.empty())");
        }
    }

    /**
     * Convenience form that fills in Optional.empty() for the password.
     */
    public DeviceCommunicationControlRequest(final int timeDuration, final EnableDisable enableDisable) {
        this(timeDuration, enableDisable, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Fields are written in tag order. The password is written only when present, so without
        // it the encoding ends after tag 1.
        new UnsignedInteger(timeDuration).encode(buffer, TIME_DURATION_TAG);
        enableDisable.encode(buffer, ENABLE_DISABLE_TAG);
        password.ifPresent(p -> new CharacterString(p).encode(buffer, PASSWORD_TAG));
    }

    public static DeviceCommunicationControlRequest decode(final DecodeBuffer buffer) {
        final int timeDuration = (int) UnsignedInteger.decode(buffer, TIME_DURATION_TAG).value();
        final EnableDisable enableDisable = EnableDisable.decode(buffer, ENABLE_DISABLE_TAG);

        Optional<String> password = Optional.empty();
        // Any remaining bytes are taken to be the password and decoded with tag 2.
        // CharacterString.decode decides what happens if they do not start with that tag.
        if (buffer.hasRemaining()) {
            password = Optional.of(CharacterString.decode(buffer, PASSWORD_TAG).value());
        }

        return new DeviceCommunicationControlRequest(timeDuration, enableDisable, password);
    }
}
