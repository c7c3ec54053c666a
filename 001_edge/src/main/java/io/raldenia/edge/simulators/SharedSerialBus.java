/*
 * Gives each attached view its own queue of received byte chunks. The pump copies whatever the
 * wire returns into every open view's queue. A view's writes collect in a buffer until flush,
 * which writes them to the wire under txLock and queues them to the other open views. The first
 * view to open opens the wire and starts the pump. Closing the bus stops the pump and closes the
 * wire.
 */
package io.raldenia.edge.simulators;

import io.raldenia.edge.bacnet.transport.mstp.SerialPort;
import io.raldenia.edge.common.concurrent.EdgeExecutors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process shared RS-485 bus for MS/TP multi-drop simulation: one underlying {@link SerialPort}
 * (the wire) with any number of attached <em>views</em>.
 *
 * <p>A pump thread, started when the first view is opened, reads the wire and fans the bytes out
 * to every open view. A frame flushed by one view is written to the wire and also delivered to
 * every other open view, but never back to the sender. Transmission is serialized by a bus-wide
 * lock.
 */
final class SharedSerialBus implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(SharedSerialBus.class);
    /**
     * The pump sleeps 1 ms whenever the wire has nothing available, instead of blocking on read.
     */
    private static final long PUMP_PARK_NANOS = 1_000_000;
    private static final int READ_CHUNK = 2048;

    private final SerialPort wire;
    private final List<BusPort> views = new CopyOnWriteArrayList<>();
    private final ReentrantLock txLock = new ReentrantLock();
    /**
     * Makes sure only one view opens the wire and starts the pump, however many views open.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    private volatile boolean running = true;
    private ExecutorService pump;

    SharedSerialBus(final SerialPort wire) {
        this.wire = wire;
    }

    /** Attaches a new named view onto the shared wire. */
    SerialPort attach(final String name) {
        var view = new BusPort(name);
        views.add(view);
        return view;
    }

    int viewCount() {
        return views.size();
    }

    SerialPort wire() {
        return wire;
    }

    private void transmit(final BusPort from, final byte[] frame) throws IOException {
        // Serializes writes to the wire between views flushing at the same time.
        txLock.lock();
        try {
            wire.write(frame, 0, frame.length);
        } finally {
            txLock.unlock();
        }
        // Every open view except the sender receives the frame; the sender never hears its own
        // transmission.
        for (var view : views) {
            if (view != from && view.isOpen()) {
                view.enqueue(frame);
            }
        }
    }

    private void pumpLoop() {
        var buffer = new byte[READ_CHUNK];
        while (running) {
            try {
                int available = wire.available();
                if (available <= 0) {
                    LockSupport.parkNanos(PUMP_PARK_NANOS);
                    continue;
                }
                // Reads at most what is available and at most one buffer, so the read does not
                // block.
                int read = wire.read(buffer, 0, Math.min(available, buffer.length));
                if (read <= 0) {
                    continue;
                }
                // The read buffer is reused on the next pass, so views receive a copy; all of them
                // share that one array and only copy out of it.
                var chunk = Arrays.copyOf(buffer, read);
                for (var view : views) {
                    if (view.isOpen()) {
                        view.enqueue(chunk);
                    }
                }
            } catch (IOException e) {
                if (running) {
                    LOG.warn("MS/TP bus pump read failed: {}", e.getMessage());
                }
                return;
            }
        }
    }

    @Override
    public void close() {
        // Views are not closed one by one, but isOpen reports false for each once the wire is
        // closed.
        running = false;
        if (pump != null) {
            pump.shutdownNow();
        }
        wire.close();
    }

    /** One node's endpoint on the shared wire. */
    private final class BusPort implements SerialPort {
        private final String name;
        private final Queue<byte[]> rx = new ConcurrentLinkedQueue<>();
        private final AtomicInteger rxBytes = new AtomicInteger();
        /**
         * Holds written bytes until flush sends them as one frame.
         */
        private final ByteArrayOutputStream tx = new ByteArrayOutputStream();
        private volatile boolean open;
        /**
         * Head is the chunk being consumed and headPos the next unread byte in it, so a read can
         * stop mid-chunk.
         */
        private byte[] head;
        private int headPos;

        private BusPort(final String name) {
            this.name = name;
        }

        /**
         * RxBytes counts unread bytes across the whole queue, so available() is a single counter
         * read.
         */
        private void enqueue(final byte[] chunk) {
            rx.offer(chunk);
            rxBytes.addAndGet(chunk.length);
        }

        @Override
        public String portName() {
            return wire.portName() + "!" + name;
        }

        @Override
        public boolean isOpen() {
            return open && wire.isOpen();
        }

        @Override
        public void open() throws IOException {
            // If opening the wire fails, started is reset so a later open can retry.
            if (started.compareAndSet(false, true)) {
                try {
                    wire.open();
                } catch (IOException | RuntimeException e) {
                    started.set(false);
                    throw e;
                }
                pump = EdgeExecutors.newVirtualThreadPerTaskExecutor("mstp-bus-pump");
                pump.submit(SharedSerialBus.this::pumpLoop);
            }
            // Chunks arriving before this point are not delivered to this view, because the pump
            // and transmit skip views that are not open.
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public int available() {
            return rxBytes.get();
        }

        /**
         * Never blocks: it drains chunks until length is met or the queue is empty, returning 0
         * when nothing is queued. With chunks of 3 and 4 bytes and length 5, it copies 3 then 2,
         * leaving headPos at 2 and rxBytes at 2.
         */
        @Override
        public int read(final byte[] buffer, final int offset, final int length) {
            int copied = 0;
            while (copied < length) {
                if (head == null || headPos >= head.length) {
                    head = rx.poll();
                    headPos = 0;
                    if (head == null) {
                        break;
                    }
                }
                int n = Math.min(length - copied, head.length - headPos);
                System.arraycopy(head, headPos, buffer, offset + copied, n);
                headPos += n;
                copied += n;
                rxBytes.addAndGet(-n);
            }
            return copied;
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) {
            tx.write(buffer, offset, length);
        }

        /**
         * An empty buffer sends nothing; the buffer is reset only after transmit returns, so the
         * bytes stay in it if transmit throws.
         */
        public void flush() throws IOException {
            if (tx.size() == 0) {
                return;
            }
            transmit(this, tx.toByteArray());
            tx.reset();
        }
    }
}
