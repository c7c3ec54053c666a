package io.raldenia.edge.modbus.pdu;

/**
 * A Modbus protocol data unit: the function code and the bytes after it. An exception response
 * carries the request's function code with the high bit set and one exception code byte.
 */
public record ModbusPdu(int functionCode, byte[] data) {

    public static ModbusPdu exception(final int functionCode, final ModbusExceptionCode code) {
        return new ModbusPdu((functionCode & 0x7F) | 0x80, new byte[]{(byte) code.code()});
    }

    /** The function code without the exception bit. */
    public int plainFunctionCode() {
        return functionCode & 0x7F;
    }

    public boolean isException() {
        return (functionCode & 0x80) != 0;
    }
}
