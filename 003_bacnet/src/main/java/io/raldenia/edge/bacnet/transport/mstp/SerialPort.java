/*
 * MstpNode polls available(), reads at most that many bytes, and writes each encoded frame
 * followed by flush(); the Builder defaults to JSerialCommSerialPort.
 */
package io.raldenia.edge.bacnet.transport.mstp;

import java.io.Closeable;
import java.io.IOException;

public interface SerialPort extends Closeable {

    String portName();

    boolean isOpen();

    void open() throws IOException;

    @Override
    void close();

    int available() throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    void flush() throws IOException;
}
