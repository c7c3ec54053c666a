package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.List;

/**
 * VT-Close-Request.
 *
 * <pre>
 * VT-Close-Request ::= SEQUENCE OF UnsignedInteger (list of remote VT session identifiers to close)
 * </pre>
 *
 * <p>Each element of the list is an application-tagged Unsigned; there are no context tags of its own.
 */
public record VtCloseRequest(List<UnsignedInteger> listOfRemoteVTSessionIdentifiers) implements Encodable {

    public VtCloseRequest {
        if (listOfRemoteVTSessionIdentifiers == null) {
            throw new IllegalArgumentException("VtCloseRequest listOfRemoteVTSessionIdentifiers cannot be null");
        }
        // List.copyOf rejects null elements and returns an unmodifiable list, so later changes to
        // the caller's list do not reach this record.
        listOfRemoteVTSessionIdentifiers = List.copyOf(listOfRemoteVTSessionIdentifiers);
    }

    /** Returns an immutable defensive copy of the list of session identifiers. */
    public List<UnsignedInteger> listOfRemoteVTSessionIdentifiers() {
        return List.copyOf(listOfRemoteVTSessionIdentifiers);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Identifiers are written back to back with application tags and no enclosing tag, so an
        // empty list encodes to no bytes.
        for (final UnsignedInteger sessionId : listOfRemoteVTSessionIdentifiers) {
            sessionId.encode(buffer);
        }
    }

    /**
     * Decodes a {@link VtCloseRequest} from the supplied buffer.
     *
     * @param buffer the buffer to decode from
     * @return the decoded request
     */
    public static VtCloseRequest decode(final DecodeBuffer buffer) {
        final List<UnsignedInteger> sessionIds = new ArrayList<>();
        // Every remaining byte is read as a session identifier; an empty buffer yields a request
        // with an empty list.
        while (buffer.hasRemaining()) {
            sessionIds.add(UnsignedInteger.decode(buffer));
        }
        return new VtCloseRequest(sessionIds);
    }
}
