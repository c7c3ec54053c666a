package io.raldenia.edge.lorawan.server;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-device mutable state: session keys, FCnt counters, last receive metadata.
 * Thread-safe: all counter mutations are via AtomicLong/AtomicInteger.
 *
 * <p>FCnt Uplink is stored as a {@link AtomicLong} (low 32 bits of a long = full 32-bit unsigned value).
 * The network server only receives the 16 LSBs in the FHDR; it must reconstruct the 32-bit
 * counter using {@link #reconstructFCntUp(int)}.
 */
public final class DeviceSession {

    private final long devEui;
    private final String deviceName;
    private final long devAddr;        // 32-bit, stored as long
    private final byte[] appSKey;
    private final byte[] nwkSKey;
    private final String codecId;

    // FCntUp — 32-bit value stored in low 32 bits of a long; init = -1 so first received frame (0) is valid
    private final AtomicLong fCntUp32 = new AtomicLong(-1L);
    // FCntDown — 32-bit LNS-managed counter (increments per downlink)
    private final AtomicInteger fCntDown = new AtomicInteger(0);

    private final AtomicLong lastSeenMs = new AtomicLong(0L);
    private volatile int lastRssi = -100;
    private volatile double lastSnr = 0.0;
    private volatile int batteryPct = 100;

    /** Demodulation margin (dB) from last DevStatusAns, or 0 if not yet received. */
    private volatile int marginDb = 0;

    // Last uplink receive metadata
    /** Timestamp (µs) of the last uplink. */
    private volatile long lastRxTmstUs = 0L;
    /** Frequency of the last uplink. */
    private volatile double lastRxFreq = 0.0;
    /** Data rate string of the last uplink. */
    private volatile String lastRxDatr = null;
    /** Gateway EUI-64 of the last uplink. */
    private volatile String lastGatewayEui = null;

    public DeviceSession(final long devEui, final String deviceName, final long devAddr,
            final byte[] appSKey, final byte[] nwkSKey, final String codecId) {
        this.devEui = devEui;
        // With no name given, the EUI is shown as 16 upper-case hex digits, e.g. devEui 0x1 gives
        // "0000000000000001".
        this.deviceName = deviceName != null ? deviceName : String.format("%016X", devEui);
        this.devAddr = devAddr;
        // Keys are copied in and out, so no caller can change the session keys held here.
        this.appSKey = Objects.requireNonNull(appSKey, "appSKey must not be null").clone();
        this.nwkSKey = Objects.requireNonNull(nwkSKey, "nwkSKey must not be null").clone();
        this.codecId = codecId != null ? codecId : "CAYENNE_LPP";
        this.lastSeenMs.set(System.currentTimeMillis());
    }

    public long devEui() {
        return devEui;
    }

    public String deviceName() {
        return deviceName;
    }

    public long devAddr() {
        return devAddr;
    }

    public byte[] appSKey() {
        return appSKey.clone();
    }

    public byte[] nwkSKey() {
        return nwkSKey.clone();
    }

    public String codecId() {
        return codecId;
    }

    /** Current FCntUp as 32-bit unsigned value (stored in low 32 bits of internal AtomicLong). */
    public int fCntUp() {
        // Before the first update this returns -1, since the stored -1 masks to 0xFFFFFFFF.
        return (int) (fCntUp32.get() & 0xFFFFFFFFL);
    }

    /**
     * <h4>Reconstruct the full 32-bit FCntUp from the 16-bit value in the FHDR</h4>
     *
     * <p>The LoRaWAN FHDR carries only the 16 least-significant bits of FCntUp. The upper
     * 16 bits are taken from the stored counter; if the resulting value is not greater than
     * the stored counter, the counter is assumed to have wrapped and 0x10000 is added.</p>
     *
     * <p>The stored counter is {@code -1} until the first update.</p>
     *
     * @param fCnt16 16-bit frame counter from the wire (FHDR.fCnt)
     * @return reconstructed full 32-bit FCntUp
     */
    public int reconstructFCntUp(final int fCnt16) {
        // With the initial -1, the check below can never trigger, so the first frame is taken as
        // is, including counter 0.
        long cur = fCntUp32.get(); // [0, 0xFFFFFFFF] as long (or -1 initially)
        // Clamp initial -1 to 0 for the MSB calculation
        long curClamped = Math.max(cur, 0L);
        long msb = curClamped & 0xFFFF0000L;
        long candidate = msb | (fCnt16 & 0xFFFFL);
        // An equal value counts as a wrap too. For example, with cur 0x0001FFFE, fCnt16 0x0003
        // gives 0x00020003, and fCnt16 0xFFFE gives 0x0002FFFE.
        if (candidate <= cur) {
            // Counter has wrapped around the 16-bit boundary
            candidate += 0x10000L;
        }
        // Above 0xFFFF0000 the addition passes 32 bits and masking wraps it, e.g. cur 0xFFFF0010
        // with fCnt16 0x0005 gives 0x00000005.
        return (int) (candidate & 0xFFFFFFFFL);
    }

    /**
     * Advance the stored FCntUp counter to the given full 32-bit value (monotonic — never decrements).
     *
     * @param newFCntUp32 reconstructed full 32-bit frame counter
     */
    public void updateFCntUp(final int newFCntUp32) {
        // The int is read as unsigned, so -1 becomes 0xFFFFFFFF. Math.max keeps the counter from
        // going backwards even when updates race.
        fCntUp32.updateAndGet(cur -> Math.max(cur, newFCntUp32 & 0xFFFFFFFFL));
    }

    /**
     * Returns the current FCntDown and atomically increments it.
     *
     * @return the downlink frame counter value to use for the next downlink frame
     */
    public int nextFCntDown() {
        // The first downlink uses 0. Past 0x7FFFFFFF the int turns negative, but its 32 bits still
        // carry the next unsigned counter value.
        return fCntDown.getAndIncrement();
    }

    public long lastSeenMs() {
        return lastSeenMs.get();
    }

    public int lastRssi() {
        return lastRssi;
    }

    public double lastSnr() {
        return lastSnr;
    }

    public int batteryPct() {
        return batteryPct;
    }

    /**
     * Updates device telemetry from an uplink's RSSI/SNR and battery level.
     *
     * @param rssi             received signal strength indicator (dBm)
     * @param snr              signal-to-noise ratio (dB)
     * @param newBatteryPct    battery percentage, capped at 100; negative leaves it unchanged
     */
    public void updateTelemetryMetrics(final int rssi, final double snr, final int newBatteryPct) {
        this.lastRssi = rssi;
        this.lastSnr = snr;
        // A negative level means "not reported" and leaves the last value in place.
        if (newBatteryPct >= 0) {
            this.batteryPct = Math.min(100, newBatteryPct);
        }
        // Only this method and the constructor refresh lastSeenMs; DevStatus and receive-window
        // updates do not.
        this.lastSeenMs.set(System.currentTimeMillis());
    }

    /**
     * Updates device telemetry from a LoRaWAN DevStatusAns MAC command.
     *
     * <p>A {@code battery} value from 1 to 254 is scaled to a percentage of 254; 0 (external
     * power) and 255 (unknown) keep the last known value.</p>
     *
     * @param battery device-reported battery level byte
     * @param margin  demodulation margin in dB
     */
    public void updateDevStatus(final int battery, final int margin) {
        // Integer scaling: 254 gives 100, 127 gives 50, and 1 gives 0.
        this.batteryPct = (battery >= 1 && battery <= 254)
                ? Math.min(100, battery * 100 / 254)
                : this.batteryPct; // 0 = external power, 255 = unknown → keep last known
        this.marginDb = margin;
    }

    /**
     * Records uplink receive metadata.
     *
     * @param tmstUs timestamp of the uplink (µs)
     * @param freq   frequency of the uplink
     * @param datr   data rate string (e.g. "SF12BW125")
     * @param gatewayEui EUI-64 of the receiving gateway
     */
    public void recordRxWindow(final long tmstUs, final double freq, final String datr, final String gatewayEui) {
        this.lastRxTmstUs = tmstUs;
        this.lastRxFreq = freq;
        this.lastRxDatr = datr;
        this.lastGatewayEui = gatewayEui;
    }

    public long lastRxTmstUs() {
        return lastRxTmstUs;
    }
    public double lastRxFreq() {
        return lastRxFreq;
    }
    public String lastRxDatr() {
        return lastRxDatr;
    }
    public String lastGatewayEui() {
        return lastGatewayEui;
    }

    /**
     * Most recent demodulation margin reported via DevStatusAns (dB).
     *
     * @return demodulation margin in dB; 0 if not yet received
     */
    public int marginDb() {
        return marginDb;
    }

}
