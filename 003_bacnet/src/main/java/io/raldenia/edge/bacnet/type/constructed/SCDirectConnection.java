/*
 * Represents a direct connection record: a URI, a connection state, connect and disconnect
 * timestamps, and five optional fields for the peer address, VMAC, UUID, error and error details.
 * The four required fields are written and read first under context tags 0 to 3; the optional ones
 * follow under tags 4 to 8 and are written only when present. Decode reads the required fields in
 * fixed order, then loops over the context tags that follow until the buffer ends or a non-context
 * or closing tag appears, which leaves an enclosing closing tag for the caller. Every value,
 * whether built directly or decoded, passes through the compact constructor's null and length
 * checks.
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

public record SCDirectConnection(
        CharacterString uri,
        Enumerated connectionState,
        DateTime connectTimestamp,
        DateTime disconnectTimestamp,
        Optional<HostNPort> peerAddress,
        Optional<OctetString> peerVmac,
        Optional<OctetString> peerUuid,
        Optional<BacnetError> error,
        Optional<CharacterString> errorDetails) implements Encodable {

    private static final int URI_TAG = 0;
    private static final int CONNECTION_STATE_TAG = 1;
    private static final int CONNECT_TIMESTAMP_TAG = 2;
    private static final int DISCONNECT_TIMESTAMP_TAG = 3;
    private static final int PEER_ADDRESS_TAG = 4;
    private static final int PEER_VMAC_TAG = 5;
    private static final int PEER_UUID_TAG = 6;
    private static final int ERROR_TAG = 7;
    private static final int ERROR_DETAILS_TAG = 8;

    /**
     * Optionals must be non-null; an absent field is Optional.empty().
     */
    public SCDirectConnection {
        if (uri == null || connectionState == null || connectTimestamp == null
                || disconnectTimestamp == null || peerAddress == null || peerVmac == null
                || peerUuid == null || error == null || errorDetails == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // A present VMAC must be exactly 6 bytes and a present UUID exactly 16; a decoded value of
        // another length fails here with IllegalArgumentException when decode builds the record.
        peerVmac.ifPresent(v -> validateLength("peerVmac", v, 6));
        peerUuid.ifPresent(v -> validateLength("peerUuid", v, 16));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        uri.encode(buffer, URI_TAG);
        connectionState.encode(buffer, CONNECTION_STATE_TAG);
        connectTimestamp.encode(buffer, CONNECT_TIMESTAMP_TAG);
        disconnectTimestamp.encode(buffer, DISCONNECT_TIMESTAMP_TAG);
        // Optional fields are written in ascending tag order, though decode accepts them in any
        // order.
        peerAddress.ifPresent(v -> v.encode(buffer, PEER_ADDRESS_TAG));
        peerVmac.ifPresent(v -> v.encode(buffer, PEER_VMAC_TAG));
        peerUuid.ifPresent(v -> v.encode(buffer, PEER_UUID_TAG));
        error.ifPresent(v -> v.encode(buffer, ERROR_TAG));
        errorDetails.ifPresent(v -> v.encode(buffer, ERROR_DETAILS_TAG));
    }

    public static SCDirectConnection decode(final DecodeBuffer buffer) {
        final CharacterString uri = CharacterString.decode(buffer, URI_TAG);
        final Enumerated connectionState = Enumerated.decode(buffer, CONNECTION_STATE_TAG);
        final DateTime connectTimestamp = DateTime.decode(buffer, CONNECT_TIMESTAMP_TAG);
        final DateTime disconnectTimestamp = DateTime.decode(buffer, DISCONNECT_TIMESTAMP_TAG);

        Optional<HostNPort> peerAddress = Optional.empty();
        Optional<OctetString> peerVmac = Optional.empty();
        Optional<OctetString> peerUuid = Optional.empty();
        Optional<BacnetError> error = Optional.empty();
        Optional<CharacterString> errorDetails = Optional.empty();

        while (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            // A non-context tag or a closing tag ends the optional part without being consumed.
            if (!next.isContextSpecific() || next.closing()) {
                break;
            }
            // Because the loop dispatches by number, a repeated tag replaces the earlier value,
            // and a context tag outside 4 to 8, such as a second tag 2, raises
            // BacnetParseException.
            switch (next.number()) {
                case PEER_ADDRESS_TAG -> peerAddress =
                        Optional.of(HostNPort.decode(buffer, PEER_ADDRESS_TAG));
                case PEER_VMAC_TAG -> peerVmac =
                        Optional.of(OctetString.decode(buffer, PEER_VMAC_TAG));
                case PEER_UUID_TAG -> peerUuid =
                        Optional.of(OctetString.decode(buffer, PEER_UUID_TAG));
                case ERROR_TAG -> error =
                        Optional.of(BacnetError.decode(buffer, ERROR_TAG));
                case ERROR_DETAILS_TAG -> errorDetails =
                        Optional.of(CharacterString.decode(buffer, ERROR_DETAILS_TAG));
                default -> throw new BacnetParseException(
                        "Unexpected tag in SCDirectConnection: " + next);
            }
        }

        return new SCDirectConnection(uri, connectionState, connectTimestamp,
                disconnectTimestamp, peerAddress, peerVmac, peerUuid, error, errorDetails);
    }

    /**
     * Compares the raw byte count only; for example a 5-byte VMAC gives the message "peerVmac must
     * be 6 bytes".
     */
    private static void validateLength(final String name, final OctetString value,
                                       final int expected) {
        if (value.bytes().length != expected) {
            throw new IllegalArgumentException(name + " must be " + expected + " bytes");
        }
    }
}
