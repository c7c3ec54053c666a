/*
 * Answers one Modbus request PDU at a time. handle dispatches on the function code, and each
 * handler reads its fields with a ByteReader, checks them through require, touches the shared
 * SimpleProcessImage and builds the reply PDU. A failed check throws Refused, which handle turns
 * into an exception response with that code. A short read from the reader becomes exception 03.
 * Any other runtime exception, such as an IllegalArgumentException from the image, leaves handle
 * unchanged.
 */
package io.raldenia.edge.modbus.slave;

import static io.raldenia.edge.modbus.pdu.ModbusExceptionCode.ILLEGAL_DATA_ADDRESS;
import static io.raldenia.edge.modbus.pdu.ModbusExceptionCode.ILLEGAL_DATA_VALUE;
import static io.raldenia.edge.modbus.pdu.ModbusExceptionCode.ILLEGAL_FUNCTION;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;
import io.raldenia.edge.modbus.pdu.ModbusExceptionCode;
import io.raldenia.edge.modbus.pdu.ModbusPdu;
import io.raldenia.edge.modbus.transport.ModbusRequestHandler;

/**
 * The slave engine behind {@code Modbus.slave}: answers function codes 01-06, 0F, 10 and 17 from a
 * {@link SimpleProcessImage}, whatever the unit id. As the Modbus application protocol orders the
 * checks, an unknown function gives exception 01, a bad quantity, byte count or coil value 03,
 * and a span past the end of a table 02. A request that is too short or too long gives 03.
 */
public final class ModbusSlaveEngine implements ModbusRequestHandler {

    /**
     * Largest quantities accepted per request; a count above these, or a count of zero, is refused
     * with 03 before any address check.
     */
    private static final int MAX_READ_BITS = 2000;
    private static final int MAX_WRITE_BITS = 1968;
    private static final int MAX_READ_REGISTERS = 125;
    private static final int MAX_WRITE_REGISTERS = 123;
    private static final int MAX_READ_WRITE_REGISTERS = 121;
    /**
     * Write Single Coil accepts only this value (on) or 0x0000 (off); any other value, e.g.
     * 0x0001, gives 03.
     */
    private static final int COIL_ON = 0xFF00;

    private final SimpleProcessImage image;

    public ModbusSlaveEngine(final SimpleProcessImage image) {
        this.image = image;
    }

    @Override
    public ModbusPdu handle(final int unitId, final ModbusPdu request) {
        // unitId is not used, so every unit id sees the same image.
        int fc = request.functionCode();
        ByteReader in = new ByteReader(request.data());
        try {
            return switch (fc) {
                case 0x01, 0x02 -> readBits(fc, in);
                case 0x03, 0x04 -> readRegisters(fc, in);
                case 0x05 -> writeCoil(request, in);
                case 0x06 -> writeRegister(request, in);
                case 0x0F -> writeCoils(fc, in);
                case 0x10 -> writeRegisters(fc, in);
                case 0x17 -> readWriteRegisters(fc, in);
                default -> ModbusPdu.exception(fc, ILLEGAL_FUNCTION);
            };
        } catch (CodecException e) {
            return ModbusPdu.exception(fc, ILLEGAL_DATA_VALUE);
        } catch (Refused e) {
            return ModbusPdu.exception(fc, e.code);
        }
    }

    private ModbusPdu readBits(final int fc, final ByteReader in) {
        // The address is checked only after the count, so a request that is bad on both gives 03,
        // not 02.
        int addr = in.readU16();
        int count = in.readU16();
        // Trailing bytes after the count make the request too long, which is refused with 03
        // before anything else is checked.
        end(in);
        require(count >= 1 && count <= MAX_READ_BITS, ILLEGAL_DATA_VALUE);
        // For example, address 65535 with count 2 ends at 65537, which is past SIZE, so the reply
        // is 02.
        require(SimpleProcessImage.contains(addr, count), ILLEGAL_DATA_ADDRESS);
        boolean[] bits = fc == 0x01 ? image.readCoils(addr, count) : image.readDiscreteInputs(addr, count);
        // Bits are packed least significant first. With count 10 the reply has (10+7)/8 = 2 bytes,
        // and bit 9 lands in bit 1 of the second byte; unused high bits stay zero.
        byte[] packed = new byte[(count + 7) / 8];
        for (int i = 0; i < count; i++) {
            if (bits[i]) {
                packed[i / 8] |= (byte) (1 << (i % 8));
            }
        }
        return new ModbusPdu(fc, new ByteWriter().writeU8(packed.length).writeBytes(packed).toByteArray());
    }

    private ModbusPdu readRegisters(final int fc, final ByteReader in) {
        int addr = in.readU16();
        int count = in.readU16();
        end(in);
        require(count >= 1 && count <= MAX_READ_REGISTERS, ILLEGAL_DATA_VALUE);
        require(SimpleProcessImage.contains(addr, count), ILLEGAL_DATA_ADDRESS);
        return registers(fc, fc == 0x03 ? image.readHoldingRegisters(addr, count)
                : image.readInputRegisters(addr, count));
    }

    /** The reply echoes the request. */
    private ModbusPdu writeCoil(final ModbusPdu request, final ByteReader in) {
        int addr = in.readU16();
        int value = in.readU16();
        end(in);
        require(value == COIL_ON || value == 0, ILLEGAL_DATA_VALUE);
        // No address check is needed here: the address is a 16-bit field, and one coil at any
        // 16-bit address fits the table.
        image.writeCoil(addr, value == COIL_ON);
        // The reply is the request object itself, which already holds the echoed address and
        // value.
        return request;
    }

    /** The reply echoes the request. */
    private ModbusPdu writeRegister(final ModbusPdu request, final ByteReader in) {
        int addr = in.readU16();
        int value = in.readU16();
        end(in);
        image.writeHoldingRegister(addr, value);
        return request;
    }

    private ModbusPdu writeCoils(final int fc, final ByteReader in) {
        int addr = in.readU16();
        int count = in.readU16();
        int byteCount = in.readU8();
        // byteCount must match count exactly, e.g. 10 coils need 2 bytes. remaining() must equal
        // byteCount, so readBytes below can't run short and no extra bytes are accepted.
        require(count >= 1 && count <= MAX_WRITE_BITS && byteCount == (count + 7) / 8
                && in.remaining() == byteCount, ILLEGAL_DATA_VALUE);
        require(SimpleProcessImage.contains(addr, count), ILLEGAL_DATA_ADDRESS);
        byte[] packed = in.readBytes(byteCount);
        boolean[] bits = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Unpacks in the same least-significant-first order used by readBits.
            bits[i] = (packed[i / 8] & (1 << (i % 8))) != 0;
        }
        image.writeCoils(addr, bits);
        return new ModbusPdu(fc, new ByteWriter().writeU16(addr).writeU16(count).toByteArray());
    }

    private ModbusPdu writeRegisters(final int fc, final ByteReader in) {
        int addr = in.readU16();
        int count = in.readU16();
        int byteCount = in.readU8();
        // Each register takes two bytes, so count 3 needs byteCount 6 and exactly six data bytes.
        require(count >= 1 && count <= MAX_WRITE_REGISTERS && byteCount == 2 * count
                && in.remaining() == byteCount, ILLEGAL_DATA_VALUE);
        require(SimpleProcessImage.contains(addr, count), ILLEGAL_DATA_ADDRESS);
        image.writeHoldingRegisters(addr, words(in, count));
        return new ModbusPdu(fc, new ByteWriter().writeU16(addr).writeU16(count).toByteArray());
    }

    /** The write is done before the read, in one step against the other users of the image. */
    private ModbusPdu readWriteRegisters(final int fc, final ByteReader in) {
        int readAddr = in.readU16();
        int readCount = in.readU16();
        int writeAddr = in.readU16();
        int writeCount = in.readU16();
        int byteCount = in.readU8();
        require(readCount >= 1 && readCount <= MAX_READ_REGISTERS
                && writeCount >= 1 && writeCount <= MAX_READ_WRITE_REGISTERS
                && byteCount == 2 * writeCount && in.remaining() == byteCount, ILLEGAL_DATA_VALUE);
        require(SimpleProcessImage.contains(readAddr, readCount)
                && SimpleProcessImage.contains(writeAddr, writeCount), ILLEGAL_DATA_ADDRESS);
        // The values are parsed before the lock is taken, so the critical section only touches the
        // image.
        int[] values = words(in, writeCount);
        // SimpleProcessImage's methods synchronize on the image itself, so holding its monitor
        // keeps other users from running between the write and the read. The nested synchronized
        // calls re-enter the same lock. A read range that overlaps the write range returns the
        // newly written values.
        synchronized (image) {
            image.writeHoldingRegisters(writeAddr, values);
            return registers(fc, image.readHoldingRegisters(readAddr, readCount));
        }
    }

    private static int[] words(final ByteReader in, final int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readU16();
        }
        return values;
    }

    /** A read reply: the byte count, then the registers big-endian. */
    private static ModbusPdu registers(final int fc, final int[] values) {
        // At most 125 registers reach here, so the byte count is at most 250 and fits in one
        // unsigned byte.
        ByteWriter out = new ByteWriter().writeU8(2 * values.length);
        for (int value : values) {
            out.writeU16(value);
        }
        return new ModbusPdu(fc, out.toByteArray());
    }

    private static void end(final ByteReader in) {
        require(in.isDrained(), ILLEGAL_DATA_VALUE);
    }

    private static void require(final boolean ok, final ModbusExceptionCode code) {
        if (!ok) {
            // Thrown from deep inside a handler and caught only in handle, which maps it to the
            // exception response.
            throw new Refused(code);
        }
    }

    /** Ends a request with an exception response; carries no stack trace. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final transient ModbusExceptionCode code;

        Refused(final ModbusExceptionCode code) {
            // Suppression and the stack trace are both turned off, so each refused request costs
            // only the allocation.
            super(code.name(), null, false, false);
            this.code = code;
        }
    }
}
