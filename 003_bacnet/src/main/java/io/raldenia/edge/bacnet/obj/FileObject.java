package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.FileAccessMethod;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.CharacterEncoding;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;

/**
 * BACnet File object that stores arbitrary binary data.
 *
 * <p>The data is stored as a byte array.</p>
 */
public final class FileObject extends BacnetObject {

    private final String fileType;
    private final FileAccessMethod fileAccessMethod;
    private final java.time.Clock clock;

    private volatile byte[] data;
    private volatile boolean archive;
    private volatile boolean readOnly;
    private volatile long recordCount;
    private volatile Instant modificationInstant;

    /**
     * Creates a new File object with UTC clock.
     *
     * @param instanceNumber the object instance number
     * @param objectName the human-readable object name
     * @param fileType the file type (e.g., "py", "txt")
     * @param initialData the initial file data
     * @param fileAccessMethod the access method (stream or record)
     */
    public FileObject(int instanceNumber, String objectName, String fileType,
                       byte[] initialData, FileAccessMethod fileAccessMethod) {
        this(instanceNumber, objectName, fileType, initialData, fileAccessMethod,
                Clock.systemUTC());
    }

    /**
     * Creates a new File object.
     *
     * @param instanceNumber the object instance number
     * @param objectName the human-readable object name
     * @param fileType the file type (e.g., "py", "txt")
     * @param initialData the initial file data
     * @param fileAccessMethod the access method (stream or record)
     * @param clock the clock for modification date tracking
     */
    public FileObject(int instanceNumber, String objectName, String fileType,
                       byte[] initialData, FileAccessMethod fileAccessMethod,
                       java.time.Clock clock) {
        super(new ObjectIdentifier(ObjectType.FILE.number(), instanceNumber),
              objectName);
        this.fileType = fileType;
        this.fileAccessMethod = fileAccessMethod;
        this.clock = clock;
        this.data = initialData.clone();
        this.archive = false;
        this.modificationInstant = clock.instant();

        registerProperty(PropertyIdentifier.FILE_TYPE,
                () -> new CharacterString(fileType, CharacterEncoding.ANSI_X3_4));
        registerProperty(PropertyIdentifier.FILE_SIZE,
                () -> new UnsignedInteger(data.length));
        registerProperty(PropertyIdentifier.FILE_ACCESS_METHOD,
                () -> fileAccessMethod);
        registerProperty(PropertyIdentifier.ARCHIVE,
                () -> new BacnetBoolean(archive));
        registerProperty(PropertyIdentifier.READ_ONLY,
                () -> new BacnetBoolean(readOnly));
        registerProperty(PropertyIdentifier.RECORD_COUNT,
                () -> new UnsignedInteger(recordCount));
        registerProperty(PropertyIdentifier.MODIFICATION_DATE,
                this::modificationDate);

        registerWritableProperty(PropertyIdentifier.FILE_SIZE,
                valueBytes -> {
                    long newSize = decodeSingleValue(valueBytes,
                            UnsignedInteger::decode).value();
                    resize(newSize);
                });
        registerWritableProperty(PropertyIdentifier.READ_ONLY,
                valueBytes -> this.readOnly =
                        decodeSingleValue(valueBytes, BacnetBoolean::decode).value());
        registerWritableProperty(PropertyIdentifier.RECORD_COUNT,
                valueBytes -> this.recordCount =
                        decodeSingleValue(valueBytes, UnsignedInteger::decode).value());
    }

    private DateTime modificationDate() {
        java.time.LocalDateTime ldt = java.time.LocalDateTime.ofInstant(modificationInstant,
                clock.getZone());
        return new DateTime(BacnetDate.of(ldt.toLocalDate()),
                BacnetTime.of(ldt.toLocalTime()));
    }

    private void touch() {
        modificationInstant = clock.instant();
    }

    /**
     * Returns the current file size.
     *
     * @return the file size in bytes
     */
    public synchronized int size() {
        return data.length;
    }

    /**
     * Reads a portion of the file data.
     *
     * @param startPosition the starting byte position
     * @param count the number of bytes to read
     * @return the requested bytes, potentially fewer than requested if at end of file
     */
    public synchronized byte[] read(long startPosition, int count) {
        if (startPosition < 0 || startPosition >= data.length || count <= 0) {
            return new byte[0];
        }
        int start = (int) startPosition;
        int actualCount = Math.min(count, data.length - start);
        byte[] result = new byte[actualCount];
        System.arraycopy(data, start, result, 0, actualCount);
        return result;
    }

    /**
     * Writes data to the file at the specified position.
     *
     * @param startPosition the starting byte position, or a negative value to append
     * @param fileData the data to write
     * @return the position just after the last written byte
     */
    public synchronized long write(long startPosition, byte[] fileData) {
        int pos;
        if (startPosition < 0) {
            pos = data.length;
        } else {
            pos = (int) startPosition;
            if (pos > data.length) {
                byte[] newData = new byte[(int) startPosition + fileData.length];
                System.arraycopy(data, 0, newData, 0, data.length);
                data = newData;
            }
        }
        if (pos + fileData.length > data.length) {
            byte[] newData = new byte[pos + fileData.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        System.arraycopy(fileData, 0, data, pos, fileData.length);
        touch();
        return pos + fileData.length;
    }

    /**
     * Clears the file content, setting it to empty.
     */
    public synchronized void clear() {
        data = new byte[0];
        touch();
    }

    private synchronized void resize(long newSize) throws ServiceException {
        if (newSize < 0) {
            throw new ServiceException(ErrorClass.PROPERTY,
                    ErrorCode.VALUE_OUT_OF_RANGE,
                    "File size cannot be negative: " + newSize);
        }
        if (newSize > Integer.MAX_VALUE) {
            throw new ServiceException(ErrorClass.PROPERTY,
                    ErrorCode.VALUE_OUT_OF_RANGE,
                    "File size too large: " + newSize);
        }
        if (newSize == data.length) {
            return;
        }
        if (readOnly) {
            throw new ServiceException(ErrorClass.PROPERTY,
                    ErrorCode.WRITE_ACCESS_DENIED,
                    "File is read-only");
        }
        byte[] newData = new byte[(int) newSize];
        System.arraycopy(data, 0, newData, 0, Math.min(data.length, newData.length));
        data = newData;
        touch();
    }

    public FileAccessMethod fileAccessMethod() {
        return fileAccessMethod;
    }

    public boolean readOnly() {
        return readOnly;
    }
}
