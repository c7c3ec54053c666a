package io.raldenia.edge.bacnet.transport.mstp;

import io.raldenia.edge.bacnet.exception.BacnetException;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for MS/TP node state machines.
 *
 * <p>Runs a loop on a virtual thread that reads bytes from the serial port,
 * decodes frames into a bounded receive queue (depth 64) and then runs one
 * state machine cycle, parking for about 1 ms between cycles.
 *
 * <p>Concrete subclasses implement {@link #onCycle()} to run the
 * state machine logic.
 */
public abstract class MstpNode implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(MstpNode.class);

    private static final int READ_BUFFER_SIZE = 512;
    private static final long CYCLE_PARK_NANOS = 1_000_000L; // 1 ms
    private static final int DEFAULT_SEND_QUEUE_DEPTH = 32;
    private static final int DEFAULT_RECEIVE_QUEUE_DEPTH = 64;
    private static final long INITIAL_REOPEN_DELAY_MILLIS = 100L;
    private static final long MAX_REOPEN_DELAY_MILLIS = 5_000L;

    private final SerialPort serialPort;
    private final int thisStation;
    private final MstpFrameDecoder decoder = new MstpFrameDecoder();
    private final byte[] readBuffer = new byte[READ_BUFFER_SIZE];

    private final BlockingQueue<MstpFrame> sendQueue = new ArrayBlockingQueue<>(DEFAULT_SEND_QUEUE_DEPTH);
    /**
     * A deque lets requeueReceivedFrame push a frame back to the head. When it is full at 64,
     * newly decoded frames are dropped and older ones are kept.
     */
    private final LinkedBlockingDeque<MstpFrame> receivedFrames = new LinkedBlockingDeque<>(DEFAULT_RECEIVE_QUEUE_DEPTH);

    private volatile MstpFrameHandler frameHandler;
    private volatile boolean running;
    private volatile Thread nodeThread;

    /**
     * Silence is counted from construction until the first byte, frame or send.
     */
    private long lastNonSilenceNanos = System.nanoTime();

    /** Total number of bytes successfully written to the serial port. */
    private long bytesOut;
    private long bytesIn;

    /**
     * Starts at 0, so the first reopen attempt is not delayed by backoff.
     */
    private long reopenDelayMillis;
    private long lastReopenAttemptMillis;

    // --- State machine helpers exposed to subclasses ---
    protected boolean receivedValidFrame;
    protected MstpFrame receivedFrame;
    protected int eventCount;

    protected MstpNode(final SerialPort serialPort, final int thisStation) {
        this.serialPort = serialPort;
        this.thisStation = thisStation;
    }

    /** The station address of this node. */
    public final int thisStation() {
        return thisStation;
    }

    public final void setFrameHandler(final MstpFrameHandler frameHandler) {
        this.frameHandler = frameHandler;
    }

    /**
     * An already open port is reused. If opening fails, BacnetException is thrown and no thread is
     * started.
     */
    public void start() {
        if (!serialPort.isOpen()) {
            try {
                serialPort.open();
            } catch (java.io.IOException e) {
                throw new BacnetException("Failed to open MS/TP serial port " + serialPort.portName(), e);
            }
        }
        // running must be true before the thread starts, or runLoop would exit at once.
        running = true;
        nodeThread = Thread.ofVirtual()
                .name("bacnet-mstp-" + thisStation)
                .start(this::runLoop);
        log.debug("MS/TP node {} started on {}", thisStation, serialPort.portName());
    }

    @Override
    public void close() {
        // running is cleared first so that the loop ends and reopenSerialPort refuses to reopen
        // the port being closed. The interrupt wakes the loop from parkNanos.
        running = false;
        Thread t = nodeThread;
        if (t != null) {
            t.interrupt();
        }
        try {
            serialPort.close();
        } catch (Exception e) {
            log.debug("Error closing serial port {}: {}", serialPort.portName(), e.getMessage());
        }
        if (t != null) {
            try {
                // Waits at most 2 s and returns even if the loop thread is still alive.
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Queue an outgoing frame that expects a reply. */
    public abstract void submitOutgoing(MstpFrame frame);

    /** Queue an outgoing frame that does not expect a reply, such as a reply to a received request. */
    public abstract void submitReply(MstpFrame frame);

    public final long bytesOut() {
        return bytesOut;
    }

    public final long bytesIn() {
        return bytesIn;
    }

    public final boolean isRunning() {
        return running;
    }

    // --- protected access for subclasses / inner helpers ---

    protected final SerialPort serialPort() {
        return serialPort;
    }

    protected final MstpFrameHandler frameHandler() {
        return frameHandler;
    }

    protected final BlockingQueue<MstpFrame> sendQueue() {
        return sendQueue;
    }

    /**
     * Integer division truncates, so 1.9 ms of silence reads as 1.
     */
    protected final long silenceMillis() {
        return (System.nanoTime() - lastNonSilenceNanos) / 1_000_000L;
    }

    protected final void markActivity() {
        lastNonSilenceNanos = System.nanoTime();
    }

    protected final int eventCount() {
        return eventCount;
    }

    protected final void resetEventCount() {
        eventCount = 0;
    }

    // --- Run loop ---

    private void runLoop() {
        // A RuntimeException ends only the current iteration. The loop still parks and continues.
        while (running) {
            try {
                readFrames();
                doCycle();
            } catch (RuntimeException e) {
                log.error("MS/TP node {} run-loop error: {}", thisStation, e.getMessage(), e);
            }
            LockSupport.parkNanos(CYCLE_PARK_NANOS);
        }
        log.debug("MS/TP node {} stopped", thisStation);
    }

    private void readFrames() {
        try {
            // Reads at most the count reported by available. For example, 700 bytes available are
            // read as 512, then 188.
            int available = serialPort.available();
            while (running && available > 0) {
                int toRead = Math.min(available, readBuffer.length);
                int read = serialPort.read(readBuffer, 0, toRead);
                // A zero or negative read ends this pass. Any remaining bytes are picked up on the
                // next cycle.
                if (read <= 0) {
                    break;
                }
                bytesIn += read;
                onBytesRead(read);
                available -= read;
            }
        } catch (IOException e) {
            if (running) {
                log.warn("MS/TP node {} serial read error: {}", thisStation, e.getMessage());
                reopenSerialPort();
            }
        }

        // Idle timeout: abort partial frame if silence > 100 ms
        if (decoder.isMidFrame() && silenceMillis() > MstpConstants.FRAME_ABORT_TIMEOUT_MILLIS) {
            log.trace("MS/TP node {} frame abort due to silence", thisStation);
            decoder.reset();
        }
    }

    private void onBytesRead(final int count) {
        markActivity();
        // eventCount counts bytes, not frames, and only subclasses reset it.
        eventCount += count;
        for (int i = 0; i < count; i++) {
            // Only the first count bytes of readBuffer belong to this read.
            decoder.feed(readBuffer[i]).ifPresent(this::onFrameDecoded);
        }
    }

    private void onFrameDecoded(final MstpFrame frame) {
        if (log.isTraceEnabled()) {
            log.trace("MS/TP node {} received {}", thisStation, frame);
        }
        markActivity();
        if (!receivedFrames.offerLast(frame)) {
            log.warn("MS/TP node {} receive queue full (depth {}); dropping received {}",
                thisStation, DEFAULT_RECEIVE_QUEUE_DEPTH, frame);
        }
    }

    protected final void sendFrame(final MstpFrame frame) {
        try {
            byte[] encoded = MstpFrameCodec.encode(frame);
            serialPort.write(encoded, 0, encoded.length);
            serialPort.flush();
            // bytesOut is updated only after both write and flush succeed.
            bytesOut += encoded.length;
            markActivity();
            if (log.isTraceEnabled()) {
                log.trace("MS/TP node {} sent {} ({} bytes)", thisStation, frame, encoded.length);
            }
        } catch (IOException e) {
            log.warn("MS/TP node {} failed to send {}: {}", thisStation, frame, e.getMessage());
            reopenSerialPort();
        }
    }

    /**
     * Reopens the configured serial port with exponential backoff when an I/O
     * operation fails. The delay between attempts doubles up to
     * {@link #MAX_REOPEN_DELAY_MILLIS} and is reset by a successful reopen.
     */
    private synchronized void reopenSerialPort() {
        // Does nothing after close, or while the port still reports open.
        if (!running || serialPort.isOpen()) {
            return;
        }
        long now = System.nanoTime() / 1_000_000L;
        if (now - lastReopenAttemptMillis < reopenDelayMillis) {
            return;
        }
        lastReopenAttemptMillis = now;
        try {
            serialPort.close();
            serialPort.open();
            reopenDelayMillis = 0;
            log.info("MS/TP node {} reopened serial port {}", thisStation, serialPort.portName());
        } catch (Exception e) {
            log.warn("MS/TP node {} failed to reopen serial port {}: {}", thisStation, serialPort.portName(), e.getMessage());
            // Backoff runs 100, 200, 400, 800, 1600, 3200, then stays at 5000 ms. A successful
            // reopen resets it to 0.
            reopenDelayMillis = Math.max(INITIAL_REOPEN_DELAY_MILLIS,
                    Math.min(reopenDelayMillis == 0 ? INITIAL_REOPEN_DELAY_MILLIS : reopenDelayMillis * 2,
                            MAX_REOPEN_DELAY_MILLIS));
        }
    }

    // --- State machine template ---

    /**
     * Pops the oldest frame (if any) into {@link #receivedFrame} and sets
     * {@link #receivedValidFrame}. Called by {@link #doCycle()} before
     * {@link #onCycle()}.
     */
    protected final void prepareCycle() {
        // Each cycle takes at most one frame, so frames are consumed no faster than one per loop
        // iteration.
        this.receivedFrame = receivedFrames.pollFirst();
        this.receivedValidFrame = receivedFrame != null;
    }

    /**
     * Requeue the current receivedFrame at the head of the deque so higher-priority
     * states can observe it on a subsequent cycle without losing it.
     */
    protected final void requeueReceivedFrame() {
        if (receivedFrame != null) {
            // offerFirst fails when the deque is full, and the requeued frame is then lost.
            if (!receivedFrames.offerFirst(receivedFrame)) {
                log.warn("MS/TP node {} receive queue full (depth {}); dropping requeued {}",
                        thisStation, DEFAULT_RECEIVE_QUEUE_DEPTH, receivedFrame);
            }
            receivedFrame = null;
            receivedValidFrame = false;
        }
    }

    /**
     * Run one iteration of the MS/TP state machine.
     */
    protected abstract void onCycle();

    /**
     * prepareCycle must run first so that onCycle sees this cycle's frame in receivedFrame.
     */
    final void doCycle() {
        prepareCycle();
        onCycle();
    }
}
