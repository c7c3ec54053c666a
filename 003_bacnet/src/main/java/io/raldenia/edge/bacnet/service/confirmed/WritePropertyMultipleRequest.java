package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * WritePropertyMultiple-Request service parameters.
 *
 * <pre>
 * WritePropertyMultiple-Request ::= SEQUENCE {
 *     listOfWriteAccessSpecs   SEQUENCE OF WriteAccessSpecification
 * }
 * </pre>
 */
public record WritePropertyMultipleRequest(List<WriteAccessSpecification> listOfWriteAccessSpecs)
        implements Encodable {

    /** Canonical constructor — makes a defensive copy of the list. */
    public WritePropertyMultipleRequest {
        if (listOfWriteAccessSpecs == null) {
            throw new IllegalArgumentException("listOfWriteAccessSpecs cannot be null");
        }
        // The copy is unmodifiable, so the specs written by encode are the ones supplied at
        // construction.
        listOfWriteAccessSpecs = List.copyOf(listOfWriteAccessSpecs);
    }

    /** Returns an immutable copy of the write access specifications. */
    public List<WriteAccessSpecification> listOfWriteAccessSpecs() {
        return List.copyOf(listOfWriteAccessSpecs);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Specs are concatenated with no surrounding tag; each one is delimited by its own [0] and
        // [1] tags.
        for (final WriteAccessSpecification spec : listOfWriteAccessSpecs) {
            spec.encode(buffer);
        }
    }

    /**
     * Decodes a WritePropertyMultipleRequest from the supplied buffer.
     *
     * <p>Reads WriteAccessSpecifications until the buffer is exhausted.</p>
     *
     * @param buffer the decode buffer positioned at the start of the service request
     * @return the decoded instance
     * @throws io.raldenia.edge.bacnet.exception.BacnetParseException if decoding fails
     */
    public static WritePropertyMultipleRequest decode(final DecodeBuffer buffer) {
        final List<WriteAccessSpecification> specs = new ArrayList<>();
        // The request has no list terminator, so all remaining bytes must form whole
        // specifications. An empty buffer gives an empty list.
        while (buffer.hasRemaining()) {
            specs.add(WriteAccessSpecification.decode(buffer));
        }
        return new WritePropertyMultipleRequest(specs);
    }
}
