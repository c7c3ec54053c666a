package io.raldenia.edge.bacnet.service.acknowledgement;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.SignedInteger;

/**
 * AtomicReadFileAck ::= SEQUENCE {
 *   end-of-file              BOOLEAN,
 *   CHOICE {
 *            -- returned if value to be returned is stream-based
 *            stream-access [0] SEQUENCE {
 *                file-start-position      INTEGER,
 *                file-data                OCTET STRING
 *                },
 *            -- returned if value to be returned is record-based
 *            record-access [1] SEQUENCE {
 *                file-start-record        INTEGER,
 *                returned-record-count    Unsigned,
 *                file-record-data         SEQUENCE OF OCTET STRING
 *                }
 *            }
 *     }
 */
// TODO add support for record-access
public record AtomicReadFileAck(
    boolean endOfFile,
    long fileStartPosition,
    byte[] fileData
) implements Encodable {
    /**
     * Tag 0 selects the stream-access alternative. The record-access alternative, tag 1, is
     * neither written nor read.
     */
    private static final int STREAM_ACCESS_OPENING_TAG = 0;

    /**
     * The array is cloned on the way in and out, so no caller holding it can change this record's
     * data.
     */
    public AtomicReadFileAck {
        if (fileData == null) {
            throw new IllegalArgumentException("AtomicReadFileAck fileData cannot be null");
        }
        fileData = fileData.clone();
    }

    public byte[] fileData() {
        return fileData.clone();
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // end-of-file is application-tagged, not context-tagged, as in the ASN.1 above.
        new BacnetBoolean(endOfFile).encode(buffer);
        buffer.writeOpeningTag(STREAM_ACCESS_OPENING_TAG);
        new SignedInteger(fileStartPosition).encode(buffer);
        new OctetString(fileData).encode(buffer);
        buffer.writeClosingTag(STREAM_ACCESS_OPENING_TAG);
    }

    public static AtomicReadFileAck decode(final DecodeBuffer buffer) {
        var endOfFile = BacnetBoolean.decode(buffer).value();
        // Consumes the opening tag of the stream-access choice.
        buffer.readTag();
        var fileStartPosition = SignedInteger.decode(buffer).value();
        var fileData = OctetString.decode(buffer).bytes();
        // Consumes the closing tag of the stream-access choice.
        buffer.readTag();
        return new AtomicReadFileAck(endOfFile, fileStartPosition, fileData);
    }
}
