package io.raldenia.edge.modbus.transport;

import io.raldenia.edge.modbus.pdu.ModbusPdu;

/** Answers one request PDU addressed to {@code unitId}; a {@code null} answer sends nothing. */
@FunctionalInterface
public interface ModbusRequestHandler {

    ModbusPdu handle(int unitId, ModbusPdu request);
}
