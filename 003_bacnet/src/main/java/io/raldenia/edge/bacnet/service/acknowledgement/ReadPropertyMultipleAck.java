package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.service.confirmed.ReadAccessResult;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ReadPropertyMultipleACK.
 *
 * <pre>
 * ReadPropertyMultipleAck ::= SEQUENCE OF ReadAccessResult
 * </pre>
 *
 * @param listOfReadAccessResults All read access results (immutable)
 */
public record ReadPropertyMultipleAck(
    List<ReadAccessResult> listOfReadAccessResults
) implements Encodable {

    public ReadPropertyMultipleAck {
        if (listOfReadAccessResults == null) {
            throw new IllegalArgumentException("listOfReadAccessResults cannot be null");
        }
        // The copy makes the record immutable; a null element throws NullPointerException.
        listOfReadAccessResults = List.copyOf(listOfReadAccessResults);
    }

    @Override
    public List<ReadAccessResult> listOfReadAccessResults() {
        return List.copyOf(listOfReadAccessResults);
    }

    /**
     * Encode this service acknowledgement to the given buffer.
     *
     * @param buffer Target encode buffer
     */
    @Override
    public void encode(final EncodeBuffer buffer) {
        // Results are written one after another with no surrounding tag. Nothing after them marks
        // where the ack ends.
        for (final ReadAccessResult result : listOfReadAccessResults) {
            result.encode(buffer);
        }
    }

    /**
     * Decode a ReadPropertyMultiple-Ack from the given buffer.
     *
     * @param buffer Source decode buffer
     * @return Decoded ReadPropertyMultipleAck
     */
    public static ReadPropertyMultipleAck decode(final DecodeBuffer buffer) {
        final List<ReadAccessResult> results = new ArrayList<>();
        // Reads until the buffer runs out, so the buffer must hold only this ack. An empty buffer
        // gives an empty list.
        while (buffer.hasRemaining()) {
            results.add(ReadAccessResult.decode(buffer));
        }
        return new ReadPropertyMultipleAck(Collections.unmodifiableList(results));
    }
}
