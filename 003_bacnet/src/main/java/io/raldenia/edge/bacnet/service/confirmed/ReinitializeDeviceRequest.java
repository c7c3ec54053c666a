/*
 * Carries the requested reinitialization state and an optional password, writing them as context
 * tags 0 and 1 and reading them back in the same order.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.ReinitializedStateOfDevice;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;

import java.util.Optional;

/**
 * BACnet ReinitializeDevice-Request (confirmed service).
 *
 * <p>Fields: reinitializedStateOfDevice {@code [0]}, optional password {@code [1]}.
 */
public record ReinitializeDeviceRequest(
    ReinitializedStateOfDevice reinitializedState,
    Optional<String> password
) implements Encodable {

    private static final int REINITIALIZED_STATE_TAG = 0;
    private static final int PASSWORD_TAG = 1;

    /**
     * Both components must be non-null; a request with no password uses Optional.empty().
     */
    public ReinitializeDeviceRequest {
        if (reinitializedState == null) {
            throw new IllegalArgumentException(
                "ReinitializeDeviceRequest reinitializedState cannot be null");
        }
        if (password == null) {
            throw new IllegalArgumentException(
                "ReinitializeDeviceRequest password cannot be null (use Optional.empty())");
        }
    }

    /** Convenience — no password. */
    public ReinitializeDeviceRequest(final ReinitializedStateOfDevice reinitializedState) {
        this(reinitializedState, Optional.empty());
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        reinitializedState.encode(buffer, REINITIALIZED_STATE_TAG);
        // The password string becomes a CharacterString only at encode time. An empty Optional
        // writes nothing after tag 0.
        password.ifPresent(p -> new CharacterString(p).encode(buffer, PASSWORD_TAG));
    }

    /** Decode a ReinitializeDevice-Request APDU from {@code buffer}. */
    public static ReinitializeDeviceRequest decode(final DecodeBuffer buffer) {
        final ReinitializedStateOfDevice state =
            ReinitializedStateOfDevice.decode(buffer, REINITIALIZED_STATE_TAG);

        Optional<String> password = Optional.empty();
        // No tag is peeked here, so whatever follows the state is passed to CharacterString.decode
        // as tag 1.
        if (buffer.hasRemaining()) {
            password = Optional.of(CharacterString.decode(buffer, PASSWORD_TAG).value());
        }

        return new ReinitializeDeviceRequest(state, password);
    }
}
