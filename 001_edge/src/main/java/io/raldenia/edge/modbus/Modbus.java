package io.raldenia.edge.modbus;

import io.raldenia.edge.modbus.slave.ModbusSlaveEngine;
import io.raldenia.edge.modbus.slave.SimpleProcessImage;
import io.raldenia.edge.modbus.slave.TcpModbusSlaveServer;
import io.raldenia.edge.modbus.transport.ModbusRequestHandler;

import java.io.IOException;

/** Entry points of the Modbus slave side: the request engine and the Modbus/TCP server. */
public final class Modbus {

    private Modbus() {
    }

    /** A slave answering the standard data-access function codes from {@code image}. */
    public static ModbusRequestHandler slave(final SimpleProcessImage image) {
        return new ModbusSlaveEngine(image);
    }

    /**
     * Binds {@code port} on every interface (0 picks a free port) and serves each Modbus/TCP client
     * through {@code handler} until the server is closed.
     */
    public static TcpModbusSlaveServer tcpSlave(final int port, final ModbusRequestHandler handler)
            throws IOException {
        return new TcpModbusSlaveServer(port, handler);
    }
}
