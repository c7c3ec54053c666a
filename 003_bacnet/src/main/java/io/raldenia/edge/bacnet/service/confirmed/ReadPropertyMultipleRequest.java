/*
 * Models a ReadPropertyMultiple request as a plain sequence of read access specifications with no
 * enclosing tag. encode writes each specification in list order. decode keeps reading
 * specifications until the buffer has no bytes left, so the buffer passed to decode must hold this
 * request and nothing after it.
 */
package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ReadPropertyMultiple-Request ::= SEQUENCE OF ReadAccessSpecification
 *
 * The compact constructor defensively copies the incoming list via
 * {@link List#copyOf} so the record's contract of immutability holds against
 * caller-supplied lists.
 */
public record ReadPropertyMultipleRequest(
    List<ReadAccessSpecification> listOfReadAccessSpecs
) implements Encodable {

    public ReadPropertyMultipleRequest {
    if (listOfReadAccessSpecs == null) {
        throw new IllegalArgumentException("listOfReadAccessSpecs cannot be null");
    }
        listOfReadAccessSpecs = List.copyOf(listOfReadAccessSpecs);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        for (final var spec : listOfReadAccessSpecs) {
            spec.encode(buffer);
        }
    }

    public static ReadPropertyMultipleRequest decode(final DecodeBuffer buffer) {
        final var specs = new ArrayList<ReadAccessSpecification>();
        // An empty buffer yields an empty list. Any leftover bytes are parsed as one more
        // specification.
        while (buffer.hasRemaining()) {
            specs.add(ReadAccessSpecification.decode(buffer));
        }
        return new ReadPropertyMultipleRequest(Collections.unmodifiableList(specs));
    }
}
