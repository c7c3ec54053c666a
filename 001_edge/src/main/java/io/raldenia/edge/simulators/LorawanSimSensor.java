package io.raldenia.edge.simulators;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.lorawan.crypto.LorawanCrypto;
import io.raldenia.edge.lorawan.mac.MType;
import io.raldenia.edge.lorawan.mac.MacPayload;
import io.raldenia.edge.lorawan.mac.Mhdr;
import io.raldenia.edge.lorawan.mac.PhyPayload;

import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One simulated LoRaWAN 1.0.x class A end device, activated by OTAA or ABP. It builds its own
 * Join-Requests and data uplinks and takes the Join-Accept and data downlinks addressed to it.
 *
 * <p>Thread-safe: join frames are built on a join-loop thread, uplinks on the scheduler and
 * downlinks applied on the link's receive thread, so state changes are synchronized and the
 * fields read by other threads are volatile.
 */
final class LorawanSimSensor {

    /** Application FPort of the sensor's uplinks (1 to 223; port 0 would carry MAC commands). */
    private static final int UPLINK_FPORT = 1;
    private static final SecureRandom RNG = new SecureRandom();

    private final int index;
    private final long devEui;
    private final long joinEui;
    private final byte[] appKey;
    private final LorawanProfile profile;
    private final boolean abp;

    private volatile boolean joined;
    /** Kept after {@link #resetSession}, so a rejoin can still find the old address. */
    private volatile int devAddr;
    private volatile byte[] nwkSKey;
    private volatile byte[] appSKey;
    private volatile int fCntUp;
    private volatile long lastJoinSentNanos;
    /** DevNonce of the Join-Request awaiting its accept; -1 when none is pending. */
    private int pendingDevNonce = -1;
    private volatile CountDownLatch joinAccepted = new CountDownLatch(1);

    /** An OTAA sensor; it has no session until a Join-Accept arrives. */
    LorawanSimSensor(final int index, final long devEui, final long joinEui, final byte[] appKey,
                     final LorawanProfile profile) {
        this.index = index;
        this.devEui = devEui;
        this.joinEui = joinEui;
        this.appKey = appKey.clone();
        this.profile = profile;
        this.abp = false;
    }

    /** An ABP sensor, joined from construction with its pre-shared session keys. */
    LorawanSimSensor(final int index, final long devEui, final long joinEui, final byte[] appKey,
                     final LorawanProfile profile, final int devAddr, final byte[] nwkSKey,
                     final byte[] appSKey) {
        this.index = index;
        this.devEui = devEui;
        this.joinEui = joinEui;
        this.appKey = appKey.clone();
        this.profile = profile;
        this.abp = true;
        this.devAddr = devAddr;
        this.nwkSKey = nwkSKey.clone();
        this.appSKey = appSKey.clone();
        this.joined = true;
    }

    int index() {
        return index;
    }

    long devEui() {
        return devEui;
    }

    long joinEui() {
        return joinEui;
    }

    String devEuiHex() {
        return String.format(Locale.ROOT, "%016x", devEui);
    }

    byte[] appKey() {
        return appKey.clone();
    }

    LorawanProfile profile() {
        return profile;
    }

    /** The name in the keys CSV, e.g. {@code iaq-3}. */
    String name() {
        return profile.name().toLowerCase(Locale.ROOT) + "-" + index;
    }

    boolean abp() {
        return abp;
    }

    boolean joined() {
        return joined;
    }

    int devAddr() {
        return devAddr;
    }

    int fCntUp() {
        return fCntUp;
    }

    /** The session NwkSKey, or {@code null} while not joined. */
    byte[] nwkSKey() {
        final byte[] key = nwkSKey;
        return key == null ? null : key.clone();
    }

    /** The session AppSKey, or {@code null} while not joined. */
    byte[] appSKey() {
        final byte[] key = appSKey;
        return key == null ? null : key.clone();
    }

    /** {@link System#nanoTime} of the last Join-Request built; 0 before the first. */
    long lastJoinSentNanos() {
        return lastJoinSentNanos;
    }

    /** Drops the session, so the sensor is unjoined and joins again. */
    synchronized void resetSession() {
        joined = false;
        nwkSKey = null;
        appSKey = null;
        fCntUp = 0;
    }

    /**
     * A Join-Request PHYPayload with a fresh random DevNonce: {@code MHDR | JoinEUI | DevEUI |
     * DevNonce} (little-endian) followed by the MIC under the AppKey, 23 bytes in all. A random
     * nonce, unlike a counter, is not refused as a replay after a restart or a lost accept.
     */
    synchronized byte[] buildJoinRequest() {
        final int devNonce = RNG.nextInt(0x10000);
        final ByteWriter frame = new ByteWriter(23, ByteOrder.LITTLE_ENDIAN);
        frame.writeU8(new Mhdr(MType.JOIN_REQUEST, 0).toByte()).writeU64(joinEui).writeU64(devEui).writeU16(devNonce);
        frame.writeBytes(LorawanCrypto.computeJoinMic(appKey, frame.toByteArray()));
        pendingDevNonce = devNonce;
        joinAccepted = new CountDownLatch(1);
        lastJoinSentNanos = System.nanoTime();
        return frame.toByteArray();
    }

    /**
     * Waits for the Join-Accept of the last Join-Request.
     *
     * @return whether the sensor joined within the timeout
     */
    boolean awaitJoinAccept(final long timeoutMs) throws InterruptedException {
        return joinAccepted.await(timeoutMs, TimeUnit.MILLISECONDS) && joined;
    }

    /**
     * Applies a Join-Accept if it answers this sensor's pending Join-Request: decrypts it with the
     * AppKey, checks its MIC, then takes the DevAddr and derives the session keys.
     *
     * @return {@code false}, with nothing changed, when no join is pending or the MIC does not match
     */
    synchronized boolean tryApplyJoinAccept(final byte[] phy) {
        // 1 clear MHDR byte, then 16 (or 32 with a CFList) transformed bytes.
        if (pendingDevNonce < 0 || phy == null || phy.length < 17 || (phy.length - 1) % 16 != 0) {
            return false;
        }
        final byte[] plain = LorawanCrypto.applyJoinAcceptTransform(appKey,
                Arrays.copyOfRange(phy, 1, phy.length), false);
        final byte[] micInput = new byte[plain.length - 3];
        micInput[0] = phy[0];
        System.arraycopy(plain, 0, micInput, 1, plain.length - 4);
        if (!MessageDigest.isEqual(LorawanCrypto.computeJoinMic(appKey, micInput),
                Arrays.copyOfRange(plain, plain.length - 4, plain.length))) {
            return false;
        }
        // JoinNonce (3) | NetID (3) | DevAddr (4) | DLSettings (1) | RxDelay (1), little-endian.
        final ByteReader accept = new ByteReader(plain, 0, 10, ByteOrder.LITTLE_ENDIAN);
        final int joinNonce = accept.readU16() | accept.readU8() << 16;
        final int netId = accept.readU16() | accept.readU8() << 16;
        final byte[][] keys = LorawanCrypto.deriveSessionKeys(appKey, joinNonce, netId, pendingDevNonce);
        devAddr = (int) accept.readU32();
        nwkSKey = keys[0];
        appSKey = keys[1];
        fCntUp = 0;
        pendingDevNonce = -1;
        joined = true;
        joinAccepted.countDown();
        return true;
    }

    /** The next data uplink carrying {@code payload} on the application port; FCntUp then advances. */
    synchronized byte[] buildDataUplink(final boolean confirmed, final byte[] payload) {
        if (!joined) {
            throw new IllegalStateException("sensor " + devEuiHex() + " has not joined");
        }
        return PhyPayload.createUplink(confirmed, devAddr, fCntUp++, UPLINK_FPORT, payload,
                appSKey, nwkSKey).encode();
    }

    /**
     * Takes a data downlink addressed to this sensor's DevAddr whose MIC matches its NwkSKey.
     *
     * @return the decrypted downlink, or {@code null} when the frame is not for this sensor
     */
    synchronized LorawanDownlink handleDataDownlink(final byte[] phyBytes) {
        if (!joined) {
            return null;
        }
        final PhyPayload phy = PhyPayload.decode(phyBytes);
        final MType type = phy.mhdr().mType();
        final MacPayload mac = phy.macPayload();
        if ((type != MType.UNCONFIRMED_DATA_DOWN && type != MType.CONFIRMED_DATA_DOWN)
                || mac.fhdr().devAddr() != devAddr || !phy.verifyMic(nwkSKey)) {
            return null;
        }
        return new LorawanDownlink(mac.fPort(), mac.fhdr().fCnt(), mac.fhdr().ack(),
                type == MType.CONFIRMED_DATA_DOWN, phy.decryptPayload(appSKey, nwkSKey));
    }
}
