package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

/**
 * AtomicReadFileRequest — body for the AtomicReadFile service (fileIdentifier + stream access).
 *
 * <pre>
 * AtomicReadFile-Request ::= SEQUENCE {
 *     file-identifier     BACnetObjectIdentifier,
 *     access-method CHOICE {
 *         stream-access   [0] SEQUENCE { file-start-position SignedInteger,
 *                                        requested-octet-count Unsigned32 }
 *     }
 * }
 * </pre>
 *
 * <p>The {@code access-method} CHOICE is encoded with an opening/closing tag at context tag 0
 * (stream access): writing opening 0, the stream-access SEQUENCE body, then closing 0.</p>
 *
 * @param fileIdentifier        the file object identifier
 * @param fileStartPosition     the starting octet position
 * @param requestedOctetCount   the number of octets to read
 */
public record AtomicReadFileRequest(
        ObjectIdentifier fileIdentifier,
        long fileStartPosition,
        long requestedOctetCount) implements Encodable {

    /** Context tag opening the access-method CHOICE (stream access). */
    private static final int STREAM_ACCESS_OPENING_TAG = 0;

    /** Compact constructor enforcing parameter contracts. */
    public AtomicReadFileRequest {
        if (fileIdentifier == null) {
            throw new IllegalArgumentException("AtomicReadFileRequest fileIdentifier cannot be null");
        }
        // Only the count is range-checked because it is encoded as Unsigned. The start position is
        // a SignedInteger, so negative values are accepted.
        if (requestedOctetCount < 0) {
            throw new IllegalArgumentException("AtomicReadFileRequest requestedOctetCount cannot be negative");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The file identifier is application-tagged, with no context tag, unlike the fields inside
        // the access-method CHOICE.
        fileIdentifier.encode(buffer);
        // access-method CHOICE stream-access : context tag 0 opening, SEQUENCE body, closing.
        buffer.writeOpeningTag(STREAM_ACCESS_OPENING_TAG);
        new SignedInteger(fileStartPosition).encode(buffer);
        new UnsignedInteger(requestedOctetCount).encode(buffer);
        buffer.writeClosingTag(STREAM_ACCESS_OPENING_TAG);
    }

    public static AtomicReadFileRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier fileIdentifier = ObjectIdentifier.decode(buffer);
        // access-method CHOICE stream-access : opening tag [0].
        buffer.readTag();
        // The order must match encode: signed start position first, then the unsigned octet count.
        final long fileStartPosition = SignedInteger.decode(buffer).value();
        final long requestedOctetCount = UnsignedInteger.decode(buffer).value();
        // closing tag [0].
        buffer.readTag();
        // The constructor re-checks the decoded count, so a negative value read from the wire is
        // rejected here.
        return new AtomicReadFileRequest(fileIdentifier, fileStartPosition, requestedOctetCount);
    }
}
