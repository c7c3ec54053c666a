package io.raldenia.edge.bacnet.transport.mstp;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SerialPort} backed by
 * <a href="https://fazecast.github.io/jSerialComm/">jSerialComm</a>.
 *
 * <p>Native port flags: 8 data bits, 1 stop bit, no parity, and read
 * timeouts fully disabled, so {@link #read} is a non-blocking poll returning
 * only bytes already received.
 *
 * @see SerialPort
 */
public final class JSerialCommSerialPort implements SerialPort {

    private static final Logger log = LoggerFactory.getLogger(JSerialCommSerialPort.class);

    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    private static final int PARITY = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

    private final String portName;
    private final int baudRate;
    /**
     * Null until open() runs; each open() replaces it with a fresh handle, so every check below
     * tests for null before calling into it.
     */
    private com.fazecast.jSerialComm.SerialPort port;

    /**
     * @param portName port identifier; on Linux, typically {@code /dev/ttySn},
     *     {@code /dev/ttyUSBn} or {@code /dev/ttyACMn}
     * @param baudRate the line speed (e.g. {@code 38400})
     */
    public JSerialCommSerialPort(final String portName, final int baudRate) {
        this.portName = portName;
        this.baudRate = baudRate;
    }

    @Override
    public String portName() {
        return portName;
    }

    @Override
    public boolean isOpen() {
        return port != null && port.isOpen();
    }

    @Override
    public void open() throws IOException {
        // Line parameters and timeouts are set on the handle before openPort(), so the port opens
        // already configured.
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
        port.setComPortParameters(baudRate, DATA_BITS, STOP_BITS, PARITY);
        // Nonblocking with both timeouts 0: reads return at once with whatever is buffered,
        // possibly nothing.
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
        if (!port.openPort()) {
            throw new IOException("Failed to open serial port " + portName + " at " + baudRate + " baud");
        }
        log.debug("Opened serial port {} at {} baud", portName, baudRate);
    }

    @Override
    public void close() {
        // A no-op if the port was never opened or is already closed, so calling it twice is
        // harmless.
        if (port != null && port.isOpen()) {
            port.closePort();
            log.debug("Closed serial port {}", portName);
        }
    }

    @Override
    public int available() throws IOException {
        ensureOpen();
        return port.bytesAvailable();
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        ensureOpen();
        if (length == 0) {
            return 0;
        }
        // With nonblocking timeouts this returns only bytes already received;
        // < 0 means an error.
        int result = port.readBytes(buffer, length, offset);
        if (result < 0) {
            throw new IOException("Serial read error on " + portName + ": " + result);
        }
        return result;
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int length) throws IOException {
        ensureOpen();
        if (length == 0) {
            return;
        }
        // jSerialComm takes the count before the offset, the reverse of this method's own
        // parameters; readBytes above uses the same order.
        final int written = port.writeBytes(buffer, length, offset);
        // < 0 means an error; anything short of the whole buffer would truncate
        // the frame on the wire, so fail instead.
        if (written < 0) {
            throw new IOException("Serial write error on " + portName + ": " + written);
        }
        if (written != length) {
            throw new IOException("Partial serial write on " + portName
                    + ": wrote " + written + " of " + length);
        }
    }

    @Override
    public void flush() throws IOException {
        // writeBytes has already handed the whole frame to the driver. flushIOBuffers would
        // discard the bytes received and not yet read, losing the peer's next frame.
        ensureOpen();
    }

    /**
     * Every I/O method calls this first, so use before open() or after close() raises IOException
     * instead of a NullPointerException.
     */
    private void ensureOpen() throws IOException {
        if (port == null || !port.isOpen()) {
            throw new IOException("Serial port " + portName + " is not open");
        }
    }
}
