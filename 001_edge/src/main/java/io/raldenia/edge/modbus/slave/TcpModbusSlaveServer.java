package io.raldenia.edge.modbus.slave;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.modbus.pdu.ModbusExceptionCode;
import io.raldenia.edge.modbus.pdu.ModbusPdu;
import io.raldenia.edge.modbus.transport.ModbusRequestHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus/TCP slave: accepts any number of clients, each served on its own virtual thread, and hands
 * every request to the handler with the MBAP unit id. A reply echoes the transaction and unit ids;
 * a {@code null} reply sends nothing. A frame whose protocol id is not 0 or whose length is out of
 * range ends that connection, since the stream can't be resynchronised.
 */
public final class TcpModbusSlaveServer implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(TcpModbusSlaveServer.class);
    /** Transaction id, protocol id, length and unit id. */
    private static final int MBAP_HEADER = 7;
    /** The length field counts the unit id and the PDU, which is at most 253 bytes. */
    private static final int MAX_LENGTH = 254;

    private final ServerSocket server;
    private final ModbusRequestHandler handler;
    private final ExecutorService threads = EdgeExecutors.newVirtualThreadPerTaskExecutor("modbus-tcp");
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    /** Binds right away, so a busy port fails here; accepting runs on a virtual thread. */
    public TcpModbusSlaveServer(final int port, final ModbusRequestHandler handler) throws IOException {
        this.server = new ServerSocket(port);
        this.handler = handler;
        threads.submit(this::acceptLoop);
    }

    /** The bound port, which is the OS's pick when 0 was asked for. */
    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                threads.submit(() -> serve(socket));
            } catch (IOException e) {
                if (running) {
                    LOG.warn("Accept failed: {}", e.getMessage());
                }
                return;
            }
        }
    }

    private void serve(final Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[MBAP_HEADER];
            while (running) {
                in.readFully(header);
                ByteReader mbap = new ByteReader(header);
                int transactionId = mbap.readU16();
                int protocolId = mbap.readU16();
                int length = mbap.readU16();
                int unitId = mbap.readU8();
                if (protocolId != 0 || length < 2 || length > MAX_LENGTH) {
                    LOG.debug("Bad MBAP header from {} (protocol {}, length {}), closing",
                            socket.getRemoteSocketAddress(), protocolId, length);
                    return;
                }
                byte[] pdu = new byte[length - 1];
                in.readFully(pdu);
                ModbusPdu response = answer(unitId,
                        new ModbusPdu(pdu[0] & 0xFF, Arrays.copyOfRange(pdu, 1, pdu.length)));
                if (response != null) {
                    out.write(new ByteWriter(MBAP_HEADER + 1 + response.data().length)
                            .writeU16(transactionId).writeU16(0).writeU16(2 + response.data().length)
                            .writeU8(unitId).writeU8(response.functionCode()).writeBytes(response.data())
                            .toByteArray());
                    out.flush();
                }
            }
        } catch (EOFException e) {
            LOG.debug("Client {} disconnected", socket.getRemoteSocketAddress());
        } catch (IOException e) {
            if (running) {
                LOG.debug("Client {} failed: {}", socket.getRemoteSocketAddress(), e.getMessage());
            }
        } finally {
            clients.remove(socket);
        }
    }

    /** A handler that throws yields a server-device-failure exception instead of a dropped client. */
    private ModbusPdu answer(final int unitId, final ModbusPdu request) {
        try {
            return handler.handle(unitId, request);
        } catch (RuntimeException e) {
            LOG.warn("Handler failed on function 0x{} for unit {}", Integer.toHexString(request.functionCode()),
                    unitId, e);
            return ModbusPdu.exception(request.functionCode(), ModbusExceptionCode.SERVER_DEVICE_FAILURE);
        }
    }

    /** Stops accepting and drops every client. */
    @Override
    public void close() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : clients) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        threads.shutdown();
    }
}
