/*
 * Holds one hub connection record and converts it to and from context-tagged wire form. encode
 * writes the six required fields under tags 0 to 5 in fixed order, then the error and its details
 * under tags 6 and 7 only when present. decode reads the required fields in the same order, then
 * loops over any trailing tags 6 and 7. It hands all values to the canonical constructor, which
 * checks for nulls and fixed peer lengths.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.util.Optional;

/**
 * Constructed Data: SCHubFunctionConnection — the state of one connection
 * of an SC hub function, with its peer and an optional error.
 */
public record SCHubFunctionConnection(
        Enumerated connectionState,
        DateTime connectTimestamp,
        DateTime disconnectTimestamp,
        HostNPort peerAddress,
        OctetString peerVmac,
        OctetString peerUuid,
        Optional<BacnetError> error,
        Optional<CharacterString> errorDetails
) implements Encodable {

    /**
     * Context tag numbers; encode and decode must use the same number for each field, and the six
     * required fields are read strictly in ascending order.
     */
    private static final int CONNECTION_STATE_TAG = 0;
    private static final int CONNECT_TIMESTAMP_TAG = 1;
    private static final int DISCONNECT_TIMESTAMP_TAG = 2;
    private static final int PEER_ADDRESS_TAG = 3;
    private static final int PEER_VMAC_TAG = 4;
    private static final int PEER_UUID_TAG = 5;
    private static final int ERROR_TAG = 6;
    private static final int ERROR_DETAILS_TAG = 7;

    public SCHubFunctionConnection {
        // A missing error is expressed as Optional.empty, never null, so every component,
        // including the two Optionals, must be non-null.
        if (connectionState == null
                || connectTimestamp == null
                || disconnectTimestamp == null
                || peerAddress == null
                || peerVmac == null
                || peerUuid == null
                || error == null
                || errorDetails == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // Decoded values pass through here too, so a peer VMAC that is not 6 bytes or a UUID that
        // is not 16 bytes fails with IllegalArgumentException rather than BacnetParseException.
        validateLength("peerVmac", peerVmac, 6);
        validateLength("peerUuid", peerUuid, 16);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        connectionState.encode(buffer, CONNECTION_STATE_TAG);
        connectTimestamp.encode(buffer, CONNECT_TIMESTAMP_TAG);
        disconnectTimestamp.encode(buffer, DISCONNECT_TIMESTAMP_TAG);
        peerAddress.encode(buffer, PEER_ADDRESS_TAG);
        peerVmac.encode(buffer, PEER_VMAC_TAG);
        peerUuid.encode(buffer, PEER_UUID_TAG);
        // Empty optional fields are omitted entirely; an empty error writes no tag 6 at all.
        error.ifPresent(v -> v.encode(buffer, ERROR_TAG));
        errorDetails.ifPresent(v -> v.encode(buffer, ERROR_DETAILS_TAG));
    }

    public static SCHubFunctionConnection decode(final DecodeBuffer buffer) {
        Enumerated connectionState = Enumerated.decode(buffer, CONNECTION_STATE_TAG);
        DateTime connectTimestamp = DateTime.decode(buffer, CONNECT_TIMESTAMP_TAG);
        DateTime disconnectTimestamp = DateTime.decode(buffer, DISCONNECT_TIMESTAMP_TAG);
        HostNPort peerAddress = HostNPort.decode(buffer, PEER_ADDRESS_TAG);
        OctetString peerVmac = OctetString.decode(buffer, PEER_VMAC_TAG);
        OctetString peerUuid = OctetString.decode(buffer, PEER_UUID_TAG);

        Optional<BacnetError> error = Optional.empty();
        Optional<CharacterString> errorDetails = Optional.empty();
        // Reads the optional trailing fields; tags 6 and 7 are accepted in either order, and a
        // repeated tag replaces the earlier value.
        while (buffer.hasRemaining()) {
            Tag next = buffer.peekTag();
            // An application tag or a closing tag ends this record without being consumed, leaving
            // it for an enclosing decoder.
            if (!next.isContextSpecific() || next.closing()) {
                break;
            }
            switch (next.number()) {
                case ERROR_TAG -> error = Optional.of(BacnetError.decode(buffer, ERROR_TAG));
                case ERROR_DETAILS_TAG -> errorDetails = Optional.of(CharacterString.decode(buffer, ERROR_DETAILS_TAG));
                // Any other context tag number, such as 8, is rejected rather than skipped.
                default -> throw new BacnetParseException(
                        "Unexpected tag in SCHubFunctionConnection: " + next);
            }
        }
        return new SCHubFunctionConnection(
                connectionState, connectTimestamp, disconnectTimestamp, peerAddress,
                peerVmac, peerUuid, error, errorDetails);
    }

    private static void validateLength(final String name, final OctetString value, final int expected) {
        if (value.bytes().length != expected) {
            throw new IllegalArgumentException(name + " must be " + expected + " bytes");
        }
    }
}
