package io.raldenia.edge.modbus.slave;

import java.util.Arrays;

/**
 * The four Modbus tables held in memory, each over the whole address space 0..65535. Registers are
 * unsigned 16-bit values. Every method is synchronized, so the server's client threads, a ticker
 * and a console can share one image. Discrete inputs and input registers read as zero.
 */
public final class SimpleProcessImage {

    /** Addresses per table. */
    public static final int SIZE = 65536;

    private final boolean[] coils = new boolean[SIZE];
    private final boolean[] discreteInputs = new boolean[SIZE];
    private final int[] holdingRegisters = new int[SIZE];
    private final int[] inputRegisters = new int[SIZE];

    /** Whether {@code count} addresses from {@code addr} lie inside a table. */
    public static boolean contains(final int addr, final int count) {
        return addr >= 0 && count >= 0 && addr + count <= SIZE;
    }

    public synchronized boolean[] readCoils(final int addr, final int count) {
        checkRange(addr, count);
        return Arrays.copyOfRange(coils, addr, addr + count);
    }

    public synchronized boolean[] readDiscreteInputs(final int addr, final int count) {
        checkRange(addr, count);
        return Arrays.copyOfRange(discreteInputs, addr, addr + count);
    }

    public synchronized void writeCoil(final int addr, final boolean value) {
        writeCoils(addr, new boolean[]{value});
    }

    public synchronized void writeCoils(final int addr, final boolean[] values) {
        checkRange(addr, values.length);
        System.arraycopy(values, 0, coils, addr, values.length);
    }

    public synchronized int[] readHoldingRegisters(final int addr, final int count) {
        checkRange(addr, count);
        return Arrays.copyOfRange(holdingRegisters, addr, addr + count);
    }

    public synchronized int[] readInputRegisters(final int addr, final int count) {
        checkRange(addr, count);
        return Arrays.copyOfRange(inputRegisters, addr, addr + count);
    }

    public synchronized void writeHoldingRegister(final int addr, final int value) {
        writeHoldingRegisters(addr, new int[]{value});
    }

    /** Rejects the whole write when any value lies outside 0..65535. */
    public synchronized void writeHoldingRegisters(final int addr, final int[] values) {
        checkRange(addr, values.length);
        for (int value : values) {
            if (value < 0 || value > 0xFFFF) {
                throw new IllegalArgumentException("register value " + value + " is outside 0..65535");
            }
        }
        System.arraycopy(values, 0, holdingRegisters, addr, values.length);
    }

    private static void checkRange(final int addr, final int count) {
        if (!contains(addr, count)) {
            throw new IllegalArgumentException("addresses " + addr + "+" + count + " are outside 0..65535");
        }
    }
}
