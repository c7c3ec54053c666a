/*
 * Carries the file start position returned after an atomic file write. It is encoded as a single
 * signed integer under context tag 0 and decoded from that same tag.
 */
package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;

public record AtomicWriteFileAck(
    long fileStartPosition
) implements Encodable {
    private static final int FILE_START_POSITION_TAG = 0;

    @Override
    public void encode(final EncodeBuffer buffer) {
        new SignedInteger(fileStartPosition).encode(buffer, FILE_START_POSITION_TAG);
    }

    public static AtomicWriteFileAck decode(final DecodeBuffer buffer) {
        return new AtomicWriteFileAck(SignedInteger.decode(buffer, FILE_START_POSITION_TAG).value());
    }
}
