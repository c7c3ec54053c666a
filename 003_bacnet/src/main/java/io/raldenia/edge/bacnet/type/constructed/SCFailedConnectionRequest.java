/*
 * Records a failed connection request: a timestamp, the peer's host and port, an optional VMAC and
 * UUID, a required error and optional error details. Fields use context tags 0 to 5 in that order,
 * and since the required error sits between optional fields, decode reads strictly in sequence
 * with a separate one-tag lookahead for each optional field. Encode omits each absent optional and
 * decode expects the same order, so fields cannot be reordered on the wire.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.Tag;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.util.Optional;

public record SCFailedConnectionRequest(
        DateTime timestamp,
        HostNPort peerAddress,
        Optional<OctetString> peerVmac,
        Optional<OctetString> peerUuid,
        BacnetError error,
        Optional<CharacterString> errorDetails) implements Encodable {

    private static final int TIMESTAMP_TAG = 0;
    private static final int PEER_ADDRESS_TAG = 1;
    private static final int PEER_VMAC_TAG = 2;
    private static final int PEER_UUID_TAG = 3;
    private static final int ERROR_TAG = 4;
    private static final int ERROR_DETAILS_TAG = 5;

    /**
     * Same null rule and same 6-byte VMAC and 16-byte UUID lengths as the direct-connection
     * record; decoded values are checked here too.
     */
    public SCFailedConnectionRequest {
        if (timestamp == null || peerAddress == null || peerVmac == null
                || peerUuid == null || error == null || errorDetails == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        peerVmac.ifPresent(v -> validateLength("peerVmac", v, 6));
        peerUuid.ifPresent(v -> validateLength("peerUuid", v, 16));
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        timestamp.encode(buffer, TIMESTAMP_TAG);
        peerAddress.encode(buffer, PEER_ADDRESS_TAG);
        peerVmac.ifPresent(v -> v.encode(buffer, PEER_VMAC_TAG));
        peerUuid.ifPresent(v -> v.encode(buffer, PEER_UUID_TAG));
        // The error is always written, between the optional UUID and the optional details.
        error.encode(buffer, ERROR_TAG);
        errorDetails.ifPresent(v -> v.encode(buffer, ERROR_DETAILS_TAG));
    }

    public static SCFailedConnectionRequest decode(final DecodeBuffer buffer) {
        final DateTime timestamp = DateTime.decode(buffer, TIMESTAMP_TAG);
        final HostNPort peerAddress = HostNPort.decode(buffer, PEER_ADDRESS_TAG);

        // optional VMAC
        Optional<OctetString> peerVmac = Optional.empty();
        // Only a context tag numbered 2 is taken as the VMAC; any other next tag leaves the VMAC
        // empty and stays unconsumed for the UUID check below.
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == PEER_VMAC_TAG) {
                peerVmac = Optional.of(OctetString.decode(buffer, PEER_VMAC_TAG));
            }
        }

        // optional UUID
        Optional<OctetString> peerUuid = Optional.empty();
        // Checked only after the VMAC step, matching the order encode writes; when the VMAC was
        // absent, this looks at the same next tag again.
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == PEER_UUID_TAG) {
                peerUuid = Optional.of(OctetString.decode(buffer, PEER_UUID_TAG));
            }
        }

        // Required, so this read runs whether or not the optional fields before it were present.
        final BacnetError error = BacnetError.decode(buffer, ERROR_TAG);

        // optional error-details
        Optional<CharacterString> errorDetails = Optional.empty();
        // The buffer may end here; the details are read only if tag 5 comes next, otherwise the
        // next tag stays for the caller.
        if (buffer.hasRemaining()) {
            final Tag next = buffer.peekTag();
            if (next.isContextSpecific() && next.number() == ERROR_DETAILS_TAG) {
                errorDetails = Optional.of(CharacterString.decode(buffer, ERROR_DETAILS_TAG));
            }
        }

        return new SCFailedConnectionRequest(timestamp, peerAddress, peerVmac, peerUuid,
                error, errorDetails);
    }

    private static void validateLength(final String name, final OctetString value,
                                       final int expected) {
        if (value.bytes().length != expected) {
            throw new IllegalArgumentException(name + " must be " + expected + " bytes");
        }
    }
}
