package io.raldenia.edge.bacnet.service.confirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;

/**
 * AtomicWriteFileRequest — body for the AtomicWriteFile service (fileIdentifier + stream access).
 *
 * <pre>
 * AtomicWriteFile-Request ::= SEQUENCE {
 *     file-identifier     BACnetObjectIdentifier,
 *     access-method CHOICE {
 *         stream-access   [0] SEQUENCE { file-start-position SignedInteger,
 *                                        file-data OctetString }
 *     }
 * }
 * </pre>
 *
 * <p>The {@code access-method} CHOICE is encoded with an opening/closing tag at context tag 0
 * (stream access): writing opening 0, the stream-access SEQUENCE body, then closing 0.</p>
 *
 * @param fileIdentifier    the file object identifier
 * @param fileStartPosition the starting octet position
 * @param fileData          the octets to write
 */
public record AtomicWriteFileRequest(
        ObjectIdentifier fileIdentifier,
        long fileStartPosition,
        byte[] fileData) implements Encodable {

    /** Context tag opening the access-method CHOICE (stream access). */
    private static final int STREAM_ACCESS_OPENING_TAG = 0;

    /** Compact constructor enforcing parameter contracts and defensively copying the data. */
    public AtomicWriteFileRequest {
        if (fileIdentifier == null) {
            throw new IllegalArgumentException("AtomicWriteFileRequest fileIdentifier cannot be null");
        }
        // Only null is rejected. An empty array is valid and encodes as a zero-length OctetString.
        if (fileData == null) {
            throw new IllegalArgumentException("AtomicWriteFileRequest fileData cannot be null");
        }
        // The array is cloned so that later changes to the caller's array cannot alter the
        // record's contents.
        fileData = fileData.clone();
    }

    /** Returns a defensive copy of the file data so external mutation cannot corrupt this record. */
    public byte[] fileData() {
        // Each call returns a fresh copy, so callers may modify the result freely.
        return fileData.clone();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        fileIdentifier.encode(buffer);
        // access-method CHOICE stream-access : context tag 0 opening, SEQUENCE body, closing.
        buffer.writeOpeningTag(STREAM_ACCESS_OPENING_TAG);
        new SignedInteger(fileStartPosition).encode(buffer);
        // The field is read directly rather than through the accessor, which avoids an extra copy
        // per encode.
        new OctetString(fileData).encode(buffer);
        buffer.writeClosingTag(STREAM_ACCESS_OPENING_TAG);
    }

    public static AtomicWriteFileRequest decode(final DecodeBuffer buffer) {
        final ObjectIdentifier fileIdentifier = ObjectIdentifier.decode(buffer);
        // access-method CHOICE stream-access : opening tag [0].
        buffer.readTag();
        final long fileStartPosition = SignedInteger.decode(buffer).value();
        final byte[] fileData = OctetString.decode(buffer).bytes();
        // closing tag [0].
        buffer.readTag();
        // The decoded bytes are cloned again by the compact constructor.
        return new AtomicWriteFileRequest(fileIdentifier, fileStartPosition, fileData);
    }
}
