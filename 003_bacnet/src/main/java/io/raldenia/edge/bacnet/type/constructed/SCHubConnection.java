/*
 * Represents the state of a hub connection: a connection state, connect and disconnect timestamps,
 * and an optional error with optional details. The three required fields use context tags 0 to 2
 * in fixed order; the two optional ones use tags 3 and 4 and are written only when present. Decode
 * reads the required fields, then loops over the context tags that follow until the buffer ends or
 * a non-context or closing tag is met, leaving that tag for the caller.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Optional;

public record SCHubConnection(
        Enumerated connectionState,
        DateTime connectTimestamp,
        DateTime disconnectTimestamp,
        Optional<BacnetError> error,
        Optional<CharacterString> errorDetails) implements Encodable {

    private static final int CONNECTION_STATE_TAG = 0;
    private static final int CONNECT_TIMESTAMP_TAG = 1;
    private static final int DISCONNECT_TIMESTAMP_TAG = 2;
    private static final int ERROR_TAG = 3;
    private static final int ERROR_DETAILS_TAG = 4;

    /**
     * Every component must be non-null, including both Optionals; no value checks are made beyond
     * that.
     */
    public SCHubConnection {
        if (connectionState == null || connectTimestamp == null || disconnectTimestamp == null
                || error == null || errorDetails == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        connectionState.encode(buffer, CONNECTION_STATE_TAG);
        connectTimestamp.encode(buffer, CONNECT_TIMESTAMP_TAG);
        disconnectTimestamp.encode(buffer, DISCONNECT_TIMESTAMP_TAG);
        // Error precedes details here, but decode also accepts them the other way round.
        error.ifPresent(v -> v.encode(buffer, ERROR_TAG));
        errorDetails.ifPresent(v -> v.encode(buffer, ERROR_DETAILS_TAG));
    }

    public static SCHubConnection decode(final DecodeBuffer buffer) {
        final Enumerated connectionState = Enumerated.decode(buffer, CONNECTION_STATE_TAG);
        final DateTime connectTimestamp = DateTime.decode(buffer, CONNECT_TIMESTAMP_TAG);
        final DateTime disconnectTimestamp = DateTime.decode(buffer, DISCONNECT_TIMESTAMP_TAG);

        Optional<BacnetError> error = Optional.empty();
        Optional<CharacterString> errorDetails = Optional.empty();

        while (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            // Stops without consuming, so a closing tag of an enclosing constructed value stays in
            // the buffer.
            if (!next.isContextSpecific() || next.closing()) {
                break;
            }
            // A repeated tag 3 or 4 overwrites the earlier value; any other context tag, for
            // example tag 1 appearing again, raises BacnetParseException.
            switch (next.number()) {
                case ERROR_TAG -> error = Optional.of(BacnetError.decode(buffer, ERROR_TAG));
                case ERROR_DETAILS_TAG -> errorDetails =
                        Optional.of(CharacterString.decode(buffer, ERROR_DETAILS_TAG));
                default -> throw new BacnetParseException(
                        "Unexpected tag in SCHubConnection: " + next);
            }
        }

        return new SCHubConnection(connectionState, connectTimestamp,
                disconnectTimestamp, error, errorDetails);
    }
}
