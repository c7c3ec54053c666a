package io.raldenia.edge.modbus.pdu;

/** The exception codes a slave puts in the single data byte of an exception response. */
public enum ModbusExceptionCode {
    ILLEGAL_FUNCTION(0x01),
    ILLEGAL_DATA_ADDRESS(0x02),
    ILLEGAL_DATA_VALUE(0x03),
    SERVER_DEVICE_FAILURE(0x04),
    GATEWAY_TARGET_DEVICE_FAILED_TO_RESPOND(0x0B);

    private final int code;

    ModbusExceptionCode(final int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
