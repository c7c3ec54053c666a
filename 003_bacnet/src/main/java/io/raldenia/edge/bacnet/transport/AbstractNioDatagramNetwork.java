package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.exception.BacnetException;
import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared non-blocking {@link DatagramChannel} transport. Subclasses bind the channel,
 * send raw NPDU datagrams, and dispatch received NPDUs to the same two-tier listener hook.
 *
 * <h2>Execution model</h2>
 * One reactor thread (virtual by default) multiplexes the channel through a {@link Selector}.
 *
 * <p>Sends from any thread go through the channel directly
 * (NIO {@link DatagramChannel#send} is thread-safe). When the channel is found
 * closed, the transport rebinds it, so recovery does not depend on the reactor
 * thread spotting the failure.
 *
 * <p>A virtual supervisor thread watches the reactor: if the reactor thread has
 * died, it logs an error and calls {@link #stop()}; if the channel is closed,
 * it attempts a rebind.
 *
 * <h2>Listener tiers</h2>
 * <ol>
 *   <li>{@code networkListener} — full routing-aware NPDU delivery, including
 *       network-layer messages.</li>
 *   <li>{@code apduListener} — strips the NPDU envelope and hands over the APDU,
 *       discarding network-layer messages.</li>
 * </ol>
 *
 * <p>Subclasses need only open/close the channel via {@link #openChannel()}
 * and {@link #onChannelClosed()}, and decide how to handle a received datagram
 * in {@link #handleDatagram(InetSocketAddress, byte[], int, int)}.
 */
public abstract class AbstractNioDatagramNetwork implements Network {

    /**
     * Datagrams longer than this are cut to fit: DatagramChannel.receive silently drops the bytes
     * that do not fit.
     */
    private static final int RECEIVE_BUFFER_SIZE = 1500;

    /** How long the reactor blocks in {@link Selector#select(long)} before yielding. */
    private static final int SELECT_TIMEOUT_MILLIS = 500;

    /** How often the supervisor checks the reactor's liveness. */
    private static final Duration SUPERVISOR_INTERVAL = Duration.ofSeconds(1);

    /** Initial sleep between failed rebind attempts. */
    private static final long INITIAL_REBIND_DELAY_MILLIS = 100;

    /** Cap on the exponential-backoff rebind delay. */
    private static final long MAX_REBIND_DELAY_MILLIS = 5_000;

    /**
     * getClass() makes log lines carry the concrete subclass name, not this base class.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Bind target. Protected so implementations with a late-bound value can update it
     * before {@link #start()} binds the channel. Once bound, treat as fixed.
     */
    protected InetSocketAddress bindAddress;
    protected Address localAddress;

    /**
     * Listeners and the running flag are written by callers on any thread and read on the reactor,
     * hence volatile.
     */
    private volatile ApduListener apduListener;
    private volatile NetworkListener networkListener;
    private volatile boolean running;

    /** Current channel and selector; assigned by {@link #openChannel()}. */
    protected volatile DatagramChannel channel;
    protected volatile Selector selector;

    private volatile Thread reactorThread;
    private volatile Thread supervisorThread;

    /**
     * When {@code true}, {@link #start()} runs the reactor as a daemon platform
     * thread instead of a virtual thread. The supervisor stays virtual.
     * Defaults to {@code false}.
     */
    private volatile boolean platformReactor = false;

    /** Back-off state for {@link #rebind()}; protected by the rebind lock. */
    private long rebindDelayMillis;
    /**
     * Starts at 0 with a 0 delay, so the first rebind attempt is never throttled.
     */
    private long lastRebindAttemptMillis;

    protected AbstractNioDatagramNetwork(InetSocketAddress bindAddress, Address localAddress) {
        this.bindAddress = bindAddress;
        this.localAddress = localAddress;
    }

    /**
     * Run the reactor on a platform thread rather than a virtual
     * thread. Must be called before {@link #start()} to take effect. Only the
     * reactor is affected; the supervisor remains virtual.
     */
    public final void platformReactor(boolean enabled) {
        this.platformReactor = enabled;
    }

    @Override
    public final Address localAddress() {
        return localAddress;
    }

    protected final InetSocketAddress bindAddress() {
        return bindAddress;
    }

    @Override
    public final void setApduListener(ApduListener listener) {
        this.apduListener = listener;
    }

    @Override
    public final void setNetworkListener(NetworkListener listener) {
        this.networkListener = listener;
    }

    @Override
    public boolean supportsNpduRouting() {
        return true;
    }

    @Override
    public void start() {
        try {
            // Same monitor as the synchronized rebind(), so openChannel() never runs concurrently
            // with a rebind triggered by a send.
            synchronized (this) {
                openChannel();
            }
        } catch (IOException e) {
            // On failure running stays false and no threads are started.
            throw new BacnetException("Failed to start " + getClass().getSimpleName() + " on " + bindAddress, e);
        }
        // Set only after the channel is open and before the threads start, because both loops exit
        // at once while it is false.
        this.running = true;

        // Virtual threads are always daemon; the platform variant is made daemon too, so the
        // reactor never keeps the JVM alive.
        java.lang.Thread.Builder reactorBuilder = platformReactor
                ? java.lang.Thread.ofPlatform().daemon(true)
                : java.lang.Thread.ofVirtual();
        this.reactorThread = reactorBuilder
                .name("bacnet-" + getClass().getSimpleName() + "-reactor-" + bindAddress)
                .start(this::reactorLoop);

        this.supervisorThread = java.lang.Thread.ofVirtual()
                .name("bacnet-" + getClass().getSimpleName() + "-supervisor-" + bindAddress)
                .start(this::supervisorLoop);
    }

    @Override
    public synchronized void stop() {
        // Cleared first so rebind() refuses to reopen the channel and both loops exit on their
        // next check.
        this.running = false;
        Selector sel = this.selector;
        if (sel != null) {
            // Wakes a reactor blocked in select(), so it sees running == false now rather than
            // after up to 500 ms.
            sel.wakeup();
        }
        // A reactor still inside select() may then get ClosedSelectorException; its rebind() call
        // returns false because running is already false.
        closeQuietly(channel);
        closeQuietly(this.selector);
        onChannelClosed();
        this.channel = null;
        this.selector = null;
        // Read-then-clear, so a second stop() finds null and does not interrupt again. When the
        // supervisor calls stop(), it interrupts itself.
        Thread reactor = this.reactorThread;
        this.reactorThread = null;
        if (reactor != null) {
            reactor.interrupt();
        }
        Thread supervisor = this.supervisorThread;
        this.supervisorThread = null;
        if (supervisor != null) {
            supervisor.interrupt();
        }
    }

    protected final boolean isRunning() {
        return running;
    }

    // ===========================================================================================
    // Channel lifecycle — subclasses own bind/connect details, plus any close-time hooks.
    // ===========================================================================================

    /**
     * Open (or reopen) the channel. Implementations must assign both
     * {@code this.channel} and {@code this.selector} and register OP_READ.
     *
     * <p>Called once during {@link #start()} and possibly many times thereafter
     * via {@link #rebind()} when the channel or selector is found closed.
     */
    protected abstract void openChannel() throws IOException;

    /**
     * Notify subclasses that the transport is stopping. Subclasses
     * holding state tied to the channel must release it here.
     *
     * <p>Default is a no-op.
     */
    protected void onChannelClosed() {
    }

    // ===========================================================================================
    // Outbound — subclasses delegate the "encoded NPDU → datagram" step to {@link #sendRawDatagram}.
    // ===========================================================================================

    /**
     * Send a single encoded NPDU datagram to {@code target}.
     *
     * <p>Concurrency: the NIO channel's {@code send} is thread-safe — concurrent
     * calls from any thread are allowed. If the channel is closed, a rebind is
     * attempted first; if that is throttled or fails, the datagram is dropped.
     * I/O failures are logged at WARN and swallowed, matching UDP's best-effort
     * semantics.
     */
    protected final void sendRawDatagram(InetSocketAddress target, byte[] encodedMessage) {
        // Local copy: rebind() may swap the volatile field at any time.
        DatagramChannel ch = this.channel;
        if (ch == null || !ch.isOpen()) {
            // A throttled, failed or post-stop rebind drops this datagram without logging.
            if (!rebind()) {
                return;
            }
            // Re-read because openChannel() has just assigned a new channel.
            ch = this.channel;
        }
        try {
            ch.send(ByteBuffer.wrap(encodedMessage), target);
        } catch (IOException e) {
            log.warn("Failed to send to {}: {}", target, e.getMessage());
            // If the channel itself is no longer open, fold the failure into
            // a rebind attempt so the next call has a fresh channel.
            if (ch != null && !ch.isOpen()) {
                rebind();
            }
        }
    }

    /**
     * Attempt to rebind the underlying channel after a failure by calling
     * {@link #openChannel()} again, resetting the back-off state on success.
     * No-op when the transport is stopping.
     *
     * <p>Back-off: starts at {@value #INITIAL_REBIND_DELAY_MILLIS}ms and
     * doubles up to {@value #MAX_REBIND_DELAY_MILLIS}ms. Calls inside the
     * back-off window return {@code false} without reopening.
     *
     * @return {@code true} if the channel is open after this call returns
     *         (whether it was already open or rebind succeeded); {@code false}
     *         if rebind was throttled or failed.
     */
    protected final synchronized boolean rebind() {
        if (!running) {
            return false;
        }
        DatagramChannel ch = this.channel;
        // An already-usable channel and selector count as success and clear the back-off.
        if (ch != null && ch.isOpen() && selector != null && selector.isOpen()) {
            rebindDelayMillis = 0;
            return true;
        }
        // Monotonic clock, so wall-clock changes cannot shorten or stretch the back-off window.
        long now = System.nanoTime() / 1_000_000;
        if (now - lastRebindAttemptMillis < rebindDelayMillis) {
            // Inside back-off window — caller should retry later.
            return false;
        }
        lastRebindAttemptMillis = now;
        try {
            openChannel();
            rebindDelayMillis = 0;
            log.info("{} rebound to {}", getClass().getSimpleName(), bindAddress);
            return true;
        } catch (IOException e) {
            log.warn("{} rebind to {} failed: {}", getClass().getSimpleName(), bindAddress, e.getMessage());
            // Example: delay 0 becomes 100, 100 becomes 200, 3200 would become 6400 and is capped
            // at 5000.
            long base = rebindDelayMillis == 0 ? INITIAL_REBIND_DELAY_MILLIS : rebindDelayMillis * 2;
            rebindDelayMillis = Math.max(INITIAL_REBIND_DELAY_MILLIS, Math.min(base, MAX_REBIND_DELAY_MILLIS));
            return false;
        }
    }

    // ===========================================================================================
    // Reactor — single thread multiplexing the channel via Selector.
    // ===========================================================================================

    private void reactorLoop() {
        // One buffer per reactor thread, reused for every datagram; handleDatagram must copy
        // anything it keeps.
        ByteBuffer receiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_SIZE);
        while (running) {
            Selector sel = this.selector;
            // rebind() runs only when the selector is missing or closed.
            if ((sel == null || !sel.isOpen()) && !rebind()) {
                // No usable selector and rebind was throttled or failed; wait
                // before trying again. parkNanos avoids burning CPU.
                LockSupport.parkNanos(100_000_000L); // 100ms
                continue;
            }
            try {
                // Reads the field again rather than sel, since rebind() may just have replaced the
                // selector. The timeout rechecks running at least every 500 ms.
                int ready = this.selector.select(SELECT_TIMEOUT_MILLIS);
                if (ready == 0) {
                    continue;
                }
                Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never clears its selected-key set itself; without this the key
                    // would be handled again.
                    it.remove();
                    if (key.isReadable()) {
                        // Reads from the current channel field, not from key.channel().
                        drainChannel(receiveBuffer);
                    }
                }
            } catch (ClosedSelectorException e) {
                // Selector closed under us — typically during shutdown or after a
                // fault. rebind() recovers, or the running flag ends the loop.
                rebind();
            } catch (IOException e) {
                // I/O errors after stop() are expected while closing and are not logged.
                if (running) {
                    log.warn("I/O error in {} reactor for {}: {}",
                            getClass().getSimpleName(), bindAddress, e.getMessage());
                    rebind();
                }
            } catch (RuntimeException e) {
                // Listener and subclass RuntimeExceptions are logged and the loop continues. An
                // Error ends the thread, and the supervisor then stops the transport.
                if (running) {
                    log.error("Unexpected error in {} reactor for {}: {}",
                            getClass().getSimpleName(), bindAddress, e.getMessage(), e);
                }
            }
        }
        log.debug("{} reactor for {} stopped", getClass().getSimpleName(), bindAddress);
    }

    /**
     * Periodically confirm the reactor thread is alive. If it has died while the
     * transport is running, stop the transport so callers observe
     * {@link #isRunning()} flipping to {@code false}. Otherwise, if the channel
     * is closed, attempt a rebind.
     */
    private void supervisorLoop() {
        while (running) {
            // An interrupt from stop() wakes this early.
            LockSupport.parkNanos(SUPERVISOR_INTERVAL.toNanos());
            if (!running) {
                break;
            }
            Thread th = this.reactorThread;
            // Null means stop() already cleared it; the channel check still runs until running is
            // seen false.
            if (th == null || th.isAlive()) {
                // Also confirm the channel itself is still open.
                DatagramChannel ch = this.channel;
                if (ch != null && ch.isOpen()) {
                    continue;
                }
                // Subject to the same back-off as every other rebind() caller.
                rebind();
                continue;
            }
            log.error("{} reactor for {} died unexpectedly; stopping transport",
                    getClass().getSimpleName(), bindAddress);
            // Flips running to false, which ends this loop on its next check.
            stop();
        }
    }

    private void drainChannel(ByteBuffer receiveBuffer) throws IOException {
        // Drain the channel in one wakeup so we don't pay the selector cost per-packet.
        while (running) {
            receiveBuffer.clear();
            // Non-blocking receive returns null once no datagram is queued, which ends the drain.
            SocketAddress from = channel.receive(receiveBuffer);
            if (from == null) {
                return;
            }
            receiveBuffer.flip();
            // A DatagramChannel on an IP socket reports its sources as InetSocketAddress.
            handleDatagram((InetSocketAddress) from,
                    receiveBuffer.array(),
                    receiveBuffer.arrayOffset() + receiveBuffer.position(),
                    receiveBuffer.remaining());
        }
    }

    /**
     * Handle one received datagram. {@code offset} / {@code length} reference
     * the readable range in {@code buffer}; the buffer is reused across calls,
     * so listeners that hold the bytes must copy them out before returning.
     */
    protected abstract void handleDatagram(InetSocketAddress source, byte[] buffer, int offset, int length);

    // ===========================================================================================
    // Listener dispatch — direct, on the calling (reactor) thread.
    // ===========================================================================================

    /** Convenience overload that treats the message as not broadcast. */
    protected final void deliverNpdu(Address source, byte[] npduBytes) {
        deliverNpdu(source, npduBytes, false);
    }

    /**
     * Decode an NPDU and dispatch to {@code networkListener} if registered;
     * otherwise fall back to {@code apduListener} with the APDU payload.
     * Drops malformed NPDUs (logged at WARN).
     *
     * @param broadcast whether the inbound message arrived as a BACnet broadcast.
     *                  Threaded through to {@code NetworkListener.onNpduReceived}.
     */
    protected final void deliverNpdu(Address source, byte[] npduBytes, boolean broadcast) {
        Npdu npdu;
        try {
            // Malformed input is dropped here, so listeners only ever see decoded NPDUs.
            npdu = Npdu.decode(DecodeBuffer.wrap(npduBytes));
        } catch (BacnetParseException e) {
            log.warn("Discarding malformed NPDU from {}: {}", source, e.getMessage());
            return;
        }
        NetworkListener network = this.networkListener;
        // A network listener takes precedence: the APDU listener is never called while one is set.
        if (network != null) {
            network.onNpduReceived(this, source, npdu, broadcast);
            return;
        }
        // Without a network listener, network-layer messages have no receiver and are dropped.
        if (npdu.networkLayerMessage()) {
            log.debug("Ignoring network-layer message from {} (no network listener registered)", source);
            return;
        }
        ApduListener listener = this.apduListener;
        if (listener != null) {
            listener.onApduReceived(source, npdu.payload());
        }
    }

    // ===========================================================================================
    // Helpers
    // ===========================================================================================

    protected final void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Close failures are logged at DEBUG only, so shutdown and rebind paths never throw
            // from here.
            closeable.close();
        } catch (Exception e) {
            log.debug("Error closing {}: {}", closeable, e.getMessage());
        }
    }

}
