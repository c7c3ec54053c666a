package io.raldenia.edge.lorawan.server;

import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.lorawan.codec.CayenneLppCodec;
import io.raldenia.edge.lorawan.codec.DecodedPoint;
import io.raldenia.edge.lorawan.codec.DraginoSensorCodec;
import io.raldenia.edge.lorawan.codec.MilesightIaqCodec;
import io.raldenia.edge.lorawan.codec.PayloadCodec;
import io.raldenia.edge.lorawan.crypto.LorawanCrypto;
import io.raldenia.edge.lorawan.mac.JoinRequest;
import io.raldenia.edge.lorawan.mac.MType;
import io.raldenia.edge.lorawan.mac.MacPayload;
import io.raldenia.edge.lorawan.mac.Mhdr;
import io.raldenia.edge.lorawan.mac.PhyPayload;

import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LoRaWAN session core: OTAA join handling, MIC verification, payload decryption, MAC command
 * parsing, codec decoding and listener dispatch. Callers hand in an already-parsed
 * {@link PhyPayload} and the {@link RxContext} it was received with.
 */
final class LorawanSessionCore {

    /** The AppKey and codec id registered for a DevEUI. */
    record JoinDevice(byte[] appKey, String codecId) { }

    /** The RF context the frame arrived on — everything about the reception that isn't frame bytes. */
    record RxContext(long tmstUs, double freqMhz, String datr, String gatewayEui, int rssi, double snr,
                     long xtime, long rctx, int dr) { }

    /** A Join-Accept ready to send, and the (already registered) session it opens. */
    record JoinOutcome(byte[] phyPayload, DeviceSession session) { }

    /** How a data frame was disposed of. */
    enum DataOutcome { DECODED, UNKNOWN_DEVADDR, MIC_FAILED, NOT_DATA }

    /** Result of {@link #handleDataFrame}: the outcome plus the session and event where available. */
    record DataResult(DataOutcome outcome, DeviceSession session, LorawanUplinkEvent event) { }

    private static final Logger log = LoggerFactory.getLogger(LorawanSessionCore.class);
    /**
     * A cryptographic generator seeds the JoinNonce counter, so each instance starts at an
     * unpredictable point in the 24-bit range.
     */
    private static final SecureRandom NONCE_RNG = new SecureRandom();
    // Unknown-endpoint log rate limit: one INFO log per key per minute.
    // The map is cleared when it reaches the entry cap to avoid unbounded growth.
    private static final long UNKNOWN_LOG_INTERVAL_MS = 60_000L;
    /**
     * When this many keys are tracked, the whole map is cleared, so every unknown key may log
     * again at once.
     */
    private static final int UNKNOWN_LOG_MAX_KEYS = 1024;

    private final Clock clock;
    /**
     * Keys are DevAddrs as unsigned 32-bit values (0 to 0xFFFFFFFF). A lookup with a sign-extended
     * negative int would miss.
     */
    private final Map<Long, DeviceSession> sessionsByDevAddr = new ConcurrentHashMap<>();
    private final Map<Long, DeviceSession> sessionsByDevEui = new ConcurrentHashMap<>();
    // DevEUI → AppKey + codec id. A registered device joins without the commissioning key.
    private final Map<Long, JoinDevice> joinDevices = new ConcurrentHashMap<>();
    // DevEUI → DevNonces already used in an accepted Join-Request.
    private final Map<Long, Set<Integer>> usedDevNonces = new ConcurrentHashMap<>();
    private final Map<String, PayloadCodec> codecs = new ConcurrentHashMap<>();
    // Next 24-bit JoinNonce, randomly seeded.
    private final AtomicInteger nextJoinNonce;
    // Next DevAddr candidate; allocation gives up after DEVADDR_ALLOC_MAX_TRIES candidates.
    private final AtomicLong nextDevAddr;
    private static final int DEVADDR_ALLOC_MAX_TRIES = 1 << 20;
    private volatile int netId;
    // Fallback AppKey used to admit a Join-Request from an unregistered DevEUI.
    // It plays no part in data-frame handling.
    private volatile byte[] commissioningAppKey;
    private final List<Consumer<LorawanUplinkEvent>> uplinkListeners = new CopyOnWriteArrayList<>();
    // Last INFO log time per unknown DevEUI / DevAddr.
    private final Map<Long, Long> unknownLogTimes = new ConcurrentHashMap<>();
    // Observations of Join-Requests and of uplinks from unknown DevAddrs.
    private final List<Consumer<LorawanObservation>> observationListeners = new CopyOnWriteArrayList<>();
    // Listeners for accepted OTAA joins.
    private final List<Consumer<JoinEvent>> joinListeners = new CopyOnWriteArrayList<>();

    /**
     * @param firstDevAddr the first DevAddr candidate to allocate
     */
    LorawanSessionCore(final Clock clock, final long firstDevAddr) {
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
        this.nextDevAddr = new AtomicLong(firstDevAddr);
        // Only the low 24 bits are kept. For example, a random 0x9ABCDEF0 becomes 0xBCDEF0.
        this.nextJoinNonce = new AtomicInteger(NONCE_RNG.nextInt() & 0xFFFFFF);
        // Built-in payload codecs; more can be added via registerCodec
        registerCodec(new CayenneLppCodec());
        registerCodec(new MilesightIaqCodec());
        registerCodec(new DraginoSensorCodec());
    }

    /** Register a body codec by id. */
    void registerCodec(final PayloadCodec codec) {
        // Ids are stored upper-cased, and the lookup in handleDataFrame upper-cases too, so codec
        // ids match regardless of case.
        codecs.put(codec.id().toUpperCase(Locale.ROOT), codec);
    }

    /** Register a DevEUI's AppKey + body codec, so its Join-Requests derive session keys here. */
    void registerJoinDevice(final long devEui, final byte[] appKey, final String codecId) {
        // The key is copied, so later changes to the caller's array do not affect joins.
        joinDevices.put(devEui, new JoinDevice(appKey.clone(), codecId));
    }

    /**
     * Register a device session, indexed by DevAddr and DevEUI. Replaces any previous session
     * under the same DevAddr or DevEUI.
     */
    void registerDevice(final DeviceSession session) {
        Objects.requireNonNull(session, "session must not be null");
        sessionsByDevAddr.put(session.devAddr(), session);
        final DeviceSession previous = sessionsByDevEui.put(session.devEui(), session);
        if (previous != null && previous != session) {
            sessionsByDevAddr.remove(previous.devAddr(), previous);
        }
    }

    /** @return the session for a DevAddr, or {@code null} if unknown. */
    DeviceSession findSession(final long devAddr) {
        return sessionsByDevAddr.get(devAddr);
    }

    /** @return the session for a DevEUI, or {@code null} if unknown. */
    DeviceSession findSessionByDevEui(final long devEui) {
        return sessionsByDevEui.get(devEui);
    }

    /** Register a listener to receive decoded uplink events. */
    void addUplinkListener(final Consumer<LorawanUplinkEvent> listener) {
        uplinkListeners.add(Objects.requireNonNull(listener, "listener must not be null"));
    }

    /** Register a listener for Join-Request and unknown-DevAddr observations. */
    void addObservationListener(final Consumer<LorawanObservation> listener) {
        observationListeners.add(Objects.requireNonNull(listener, "listener must not be null"));
    }

    /** Register a listener for accepted OTAA joins. */
    void addJoinListener(final Consumer<JoinEvent> listener) {
        joinListeners.add(Objects.requireNonNull(listener, "listener must not be null"));
    }

    /**
     * Configure the commissioning AppKey (16 bytes) used ONLY to admit an UNREGISTERED DevEUI's
     * Join-Request. A null key leaves unknown DevEUIs observation-only.
     */
    void setCommissioningAppKey(final byte[] appKey) {
        if (appKey != null && appKey.length != 16) {
            throw new IllegalArgumentException("commissioning AppKey must be 16 bytes, got " + appKey.length);
        }
        this.commissioningAppKey = appKey == null ? null : appKey.clone();
    }

    /** Set the 24-bit NetID used in the Join-Accept and in session key derivation. */
    void netId(final int netId) {
        // Bits above 24 are dropped. For example, 0x12345678 is stored as 0x345678.
        this.netId = netId & 0xFFFFFF;
    }

    int netId() {
        return netId;
    }

    /** Current JoinNonce counter value, for tests. */
    int nextJoinNonceSeedForTest() {
        return nextJoinNonce.get() & 0xFFFFFF;
    }

    /**
     * Process a Join-Request. The key is the registered per-device AppKey or, for an
     * UNREGISTERED DevEUI, the commissioning AppKey. Every Join-Request is reported as an
     * observation. A valid join on the commissioning path registers the DevEUI with that key.
     * On acceptance the new session is registered and join listeners are notified.
     *
     * @param mhdr the already-parsed MHDR
     * @param join the decoded join-request fields
     * @param mic  the trailing MIC
     * @param ctx  the receiving gateway's RF context, recorded against the new session
     * @return the Join-Accept and its session, or {@code null} if no accept goes out (no key
     *     available, MIC mismatch, or a DevNonce already used by this DevEUI)
     */
    JoinOutcome handleJoinRequest(final Mhdr mhdr, final JoinRequest join, final byte[] mic, final RxContext ctx) {
        // Registered devices join with their own AppKey; unregistered ones fall back to the
        // commissioning key.
        final JoinDevice device = joinDevices.get(join.devEui());
        // A registered key always wins over the commissioning key, even when the commissioning key
        // is set.
        final byte[] appKey = device != null ? device.appKey() : commissioningAppKey;
        // Rebuild MHDR | JoinEUI | DevEUI | DevNonce for the MIC check.
        final ByteWriter micIn = new ByteWriter(19, ByteOrder.LITTLE_ENDIAN);
        micIn.writeU8(mhdr.toByte());
        writeU64Le(micIn, join.joinEui());
        writeU64Le(micIn, join.devEui());
        // The writer's little-endian order puts the DevNonce low byte first, as on the wire.
        micIn.writeU16(join.devNonce());
        final byte[] micInput = micIn.toByteArray();
        boolean micOk = false;
        if (appKey != null) {
            // The comparison takes time independent of where the bytes differ. It is also false
            // when the lengths differ.
            micOk = MessageDigest.isEqual(LorawanCrypto.computeJoinMic(appKey, micInput), mic);
        }

        // Every Join-Request is reported, including ones about to be rejected. The flag is true
        // for a registered DevEUI or a matching MIC.
        dispatchObservation(LorawanObservation.joinRequest(join.devEui(), join.joinEui(), join.devNonce(),
                device != null || micOk, ctx.rssi(), ctx.snr(), ctx.gatewayEui(), ctx.freqMhz(), ctx.datr(),
                clock.instant()));

        if (appKey == null) {
            logUnknownRateLimited(join.devEui(),
                    "Join-Request from unknown DevEUI 0x{} — no keys registered (observed, awaiting activation)",
                    Long.toHexString(join.devEui()));
            return null;
        }
        if (!micOk) {
            log.warn("Join-Request MIC failed for DevEUI 0x{}", Long.toHexString(join.devEui()));
            return null;
        }
        // A DevNonce is consumed only after the MIC matches, so a frame that fails the MIC never
        // blocks a later valid one. Masking to 16 bits maps sign-extended values to the same
        // entry.
        if (!usedDevNonces.computeIfAbsent(join.devEui(), k -> ConcurrentHashMap.newKeySet())
                .add(join.devNonce() & 0xFFFF)) {
            log.warn("Join-Request with already used DevNonce 0x{} for DevEUI 0x{}",
                    Integer.toHexString(join.devNonce() & 0xFFFF), Long.toHexString(join.devEui()));
            return null;
        }

        if (device == null) {
            // Later joins from this DevEUI take the registered path with this key and no codec id.
            registerJoinDevice(join.devEui(), commissioningAppKey, null);
            log.info("Commissioning key accepted Join-Request for DevEUI 0x{}", Long.toHexString(join.devEui()));
        }

        // The counter wraps within 24 bits. After 0xFFFFFF the next JoinNonce is 0.
        final int joinNonce = nextJoinNonce.getAndIncrement() & 0xFFFFFF;
        final int devAddr = allocateDevAddr();
        final String codecId = device != null ? device.codecId() : null;
        // DeviceSession below receives the two keys in the opposite order to JoinEvent. Keep both
        // call sites in step with this array's layout.
        final byte[][] keys = LorawanCrypto.deriveSessionKeys(appKey, joinNonce, netId, join.devNonce());

        // The plaintext is 13 bytes: MHDR 1, JoinNonce 3, NetID 3, DevAddr 4, DLSettings 1,
        // RxDelay 1. No CFList is sent.
        final ByteWriter accept = new ByteWriter(17, ByteOrder.LITTLE_ENDIAN);
        accept.writeU8(new Mhdr(MType.JOIN_ACCEPT, 0).toByte());
        writeU24Le(accept, joinNonce);
        writeU24Le(accept, netId);
        accept.writeU32(devAddr & 0xFFFFFFFFL); // DevAddr, little-endian, 4 bytes
        accept.writeU8(0);                      // DLSettings
        accept.writeU8(1);                      // RxDelay (seconds)

        // The MIC covers MHDR|JoinNonce|NetID|DevAddr|DLSettings|RxDelay; everything after the
        // MHDR (including the MIC) is then AES-transformed.
        final byte[] acceptBytes = accept.toByteArray();
        // The MIC is computed over the plaintext, before the transform below.
        final byte[] jaMic = LorawanCrypto.computeJoinMic(appKey, acceptBytes);
        final ByteWriter full = new ByteWriter(acceptBytes.length + 4, ByteOrder.LITTLE_ENDIAN);
        full.writeBytes(acceptBytes);
        full.writeBytes(jaMic);
        // The server applies AES decrypt so the device recovers the plaintext with AES encrypt.
        final byte[] encrypted =
                LorawanCrypto.applyJoinAcceptTransform(appKey, Arrays.copyOfRange(full.toByteArray(), 1, full.size()), true);

        final ByteWriter wire = new ByteWriter(1 + encrypted.length, ByteOrder.LITTLE_ENDIAN);
        // The MHDR goes out in clear ahead of the 16 transformed bytes, for 17 bytes in all.
        wire.writeU8(new Mhdr(MType.JOIN_ACCEPT, 0).toByte());
        wire.writeBytes(encrypted);

        final DeviceSession session =
                new DeviceSession(join.devEui(), null, devAddr & 0xFFFFFFFFL, keys[1], keys[0], codecId);
        // The Join-Request's reception is recorded, so the new session starts with a known RX
        // window and gateway.
        session.recordRxWindow(ctx.tmstUs(), ctx.freqMhz(), ctx.datr(), ctx.gatewayEui());
        // The session is registered before join listeners run, so they can already look it up by
        // DevAddr or DevEUI.
        registerDevice(session);
        dispatchJoin(new JoinEvent(join.devEui(), devAddr & 0xFFFFFFFFL, keys[0], keys[1],
                codecId, ctx.gatewayEui()));

        log.info("OTAA join accepted for DevEUI 0x{} → DevAddr 0x{}",
                Long.toHexString(join.devEui()), Integer.toHexString(devAddr));
        return new JoinOutcome(wire.toByteArray(), session);
    }

    /**
     * Process a LoRaWAN data frame. Verifies the MIC, decrypts the FRMPayload, handles MAC
     * commands, decodes the body with the session's codec and dispatches the uplink event.
     * Unknown DevAddrs and MIC failures are reported in the result, never thrown.
     *
     * @param phy the parsed LoRaWAN frame
     * @param ctx the receiving gateway's RF context
     * @return the disposal outcome plus the session / event where available
     */
    DataResult handleDataFrame(final PhyPayload phy, final RxContext ctx) {
        final MacPayload mac = phy.macPayload();
        if (mac == null || !phy.mhdr().mType().isUplink()) {
            return new DataResult(DataOutcome.NOT_DATA, null, null); // not a data uplink.
        }
        // The mask gives the unsigned form used as the map key, matching what allocateDevAddr
        // stores.
        final long devAddr = mac.fhdr().devAddr() & 0xFFFFFFFFL;
        final DeviceSession session = sessionsByDevAddr.get(devAddr);
        if (session == null) {
            // Unknown DevAddr: report it as an observation and log at a limited rate.
            dispatchObservation(LorawanObservation.dataUnknown(devAddr, mac.fhdr().fCnt(), mac.fPort(),
                    phy.mhdr().mType(), ctx.rssi(), ctx.snr(), ctx.gatewayEui(), ctx.freqMhz(), ctx.datr(),
                    clock.instant()));
            logUnknownRateLimited(devAddr,
                    "Uplink from unknown LoRaWAN devAddr 0x{} — no session keys registered (observed, awaiting activation)",
                    Long.toHexString(devAddr));
            return new DataResult(DataOutcome.UNKNOWN_DEVADDR, null, null);
        }

        // Reconstruct the full 32-bit frame counter from the 16-bit wire field, then verify the MIC.
        final int fCnt32 = session.reconstructFCntUp(mac.fhdr().fCnt());
        // The MIC is checked against the reconstructed 32-bit counter. A wrong guess of the upper
        // 16 bits fails here.
        if (!phy.verifyMic(session.nwkSKey(), fCnt32)) {
            log.warn("MIC verification failed for device 0x{} (DevAddr: 0x{})",
                    Long.toHexString(session.devEui()), Long.toHexString(devAddr));
            return new DataResult(DataOutcome.MIC_FAILED, session, null);
        }
        // The counter advances only after the MIC matches, so a rejected frame never moves it.
        session.updateFCntUp(fCnt32);

        // Decrypt the FRMPayload with the key the port selects.
        final byte[] decrypted = phy.decryptPayload(session.appSKey(), session.nwkSKey(), fCnt32);

        // A frame without an FPort is handled as port 0.
        final int fPort = (mac.fPort() == null) ? 0 : mac.fPort();

        // Record link metrics (an uplink carries no battery level, hence -1) and the RX window.
        session.updateTelemetryMetrics(ctx.rssi(), ctx.snr(), -1);
        session.recordRxWindow(ctx.tmstUs(), ctx.freqMhz(), ctx.datr(), ctx.gatewayEui());

        // MAC commands carried in FOpts are always processed.
        processMacCommands(session, mac.fhdr().fOpts());

        // On port 0 the FRMPayload itself is a stream of MAC commands.
        if (fPort == 0) {
            processMacCommands(session, decrypted);
        }

        // An unknown codec id falls back to the "CAYENNE_LPP" entry. If that entry is absent too,
        // no points are decoded.
        final PayloadCodec codec = codecs.getOrDefault(session.codecId().toUpperCase(Locale.ROOT),
                codecs.get("CAYENNE_LPP"));
        final List<DecodedPoint> points = codec != null ? codec.decode(fPort, decrypted) : List.of();

        final LorawanUplinkEvent event = new LorawanUplinkEvent(session.devEui(), session.deviceName(),
                devAddr, fPort, mac.fhdr().fCnt(), ctx.rssi(), ctx.snr(), points, decrypted);
        // Each listener's exception is logged and swallowed, so later listeners still run and the
        // result stays DECODED.
        for (final Consumer<LorawanUplinkEvent> listener : uplinkListeners) {
            try {
                listener.accept(event);
            } catch (final Exception ex) {
                log.error("Exception in LoRaWAN uplink listener: {}", ex.getMessage(), ex);
            }
        }
        return new DataResult(DataOutcome.DECODED, session, event);
    }

    /**
     * Parse an uplink MAC-command sequence: {@code [CID][params]…}, using each command's fixed
     * parameter length. Stops at unknown or truncated commands. Only DevStatusAns (0x06) updates
     * the session (battery and margin).
     */
    private void processMacCommands(final DeviceSession session, final byte[] macCmds) {
        if (macCmds == null || macCmds.length == 0) {
            return;
        }
        int i = 0;
        while (i < macCmds.length) {
            // i now points at the first parameter byte of this command.
            final int cid = macCmds[i++] & 0xFF;
            // Parameter byte count per uplink MAC command
            final int paramLen = switch (cid) {
                case 0x02 -> 0;  // LinkCheckReq
                case 0x03 -> 1;  // LinkADRAns (status)
                case 0x04 -> 0;  // DutyCycleAns
                case 0x05 -> 1;  // RXParamSetupAns (status)
                case 0x06 -> 2;  // DevStatusAns (battery, margin)
                case 0x07 -> 1;  // NewChannelAns (status)
                case 0x08 -> 0;  // RXTimingSetupAns
                case 0x09 -> 0;  // TxParamSetupAns
                case 0x0A -> 1;  // DlChannelAns (status)
                default -> -1;
            };
            // An unknown CID gives no parameter length, so nothing after it can be framed. A
            // truncated command is dropped rather than read past the end.
            if (paramLen < 0 || i + paramLen > macCmds.length) {
                log.debug("Stopping MAC command parse at CID 0x{} ({} bytes left)",
                        Integer.toHexString(cid), macCmds.length - i);
                return;
            }
            if (cid == 0x06) { // DevStatusAns
                // Battery and margin are passed as raw unsigned bytes (0 to 255).
                session.updateDevStatus(macCmds[i] & 0xFF, macCmds[i + 1] & 0xFF);
            }
            i += paramLen;
        }
    }

    /** Hand an observation to every observation listener. */
    private void dispatchObservation(final LorawanObservation observation) {
        for (final Consumer<LorawanObservation> listener : observationListeners) {
            try {
                listener.accept(observation);
            } catch (final Exception ex) {
                log.error("Exception in LoRaWAN observation listener: {}", ex.getMessage(), ex);
            }
        }
    }

    /** Hand an accepted OTAA join to every {@link #addJoinListener join listener}. */
    private void dispatchJoin(final JoinEvent event) {
        for (final Consumer<JoinEvent> listener : joinListeners) {
            // A throwing listener must not abort join acceptance.
            try {
                listener.accept(event);
            } catch (final Exception ex) {
                log.error("Exception in LoRaWAN join listener: {}", ex.getMessage(), ex);
            }
        }
    }

    /** Emit an INFO log for {@code key} at most once per minute (caps the map's growth). */
    private void logUnknownRateLimited(final long key, final String format, final String arg) {
        final long now = clock.millis();
        final Long last = unknownLogTimes.get(key);
        // With a 60,000 ms interval, a key logged at t=0 is silent at t=59,999 and logs again at
        // t=60,000.
        if (last == null || now - last >= UNKNOWN_LOG_INTERVAL_MS) {
            if (unknownLogTimes.size() >= UNKNOWN_LOG_MAX_KEYS) {
                // Clearing drops every key's history, not just the oldest one.
                unknownLogTimes.clear();
            }
            unknownLogTimes.put(key, now);
            log.info(format, arg);
        }
    }

    /** Write a 64-bit value in little-endian byte order (LoRaWAN wire order for EUIs). */
    private static void writeU64Le(final ByteWriter writer, final long value) {
        for (int i = 0; i < 8; i++) {
            // For example, 0x0102030405060708 is written as 08 07 06 05 04 03 02 01.
            writer.writeU8((int) ((value >>> (8 * i)) & 0xFFL));
        }
    }

    /**
     * Allocate the next DevAddr not used by a registered session, trying at most
     * {@code DEVADDR_ALLOC_MAX_TRIES} candidates.
     *
     * @throws IllegalStateException if no free DevAddr was found
     */
    private int allocateDevAddr() {
        for (int i = 0; i < DEVADDR_ALLOC_MAX_TRIES; i++) {
            // Candidates wrap within 32 bits. After 0xFFFFFFFF the next candidate is 0.
            final long candidate = nextDevAddr.getAndIncrement() & 0xFFFFFFFFL;
            if (!sessionsByDevAddr.containsKey(candidate)) {
                return (int) candidate;
            }
        }
        // Reached only after 2^20 = 1,048,576 consecutive candidates were all taken.
        throw new IllegalStateException("No free DevAddr available for Join-Accept");
    }

    /** Write the low 24 bits of {@code value} little-endian (wire order for JoinNonce/Net ID). */
    private static void writeU24Le(final ByteWriter writer, final int value) {
        // For example, 0x123456 is written as 56 34 12. Bits above 24 are ignored.
        writer.writeU8(value & 0xFF);
        writer.writeU8((value >>> 8) & 0xFF);
        writer.writeU8((value >>> 16) & 0xFF);
    }

}
