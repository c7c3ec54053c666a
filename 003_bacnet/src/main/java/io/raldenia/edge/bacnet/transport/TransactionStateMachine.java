package io.raldenia.edge.bacnet.transport;

import io.raldenia.edge.bacnet.apdu.AbortApdu;
import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.apdu.ConfirmedRequestApdu;
import io.raldenia.edge.bacnet.apdu.ErrorApdu;
import io.raldenia.edge.bacnet.apdu.RejectApdu;
import io.raldenia.edge.bacnet.apdu.SegmentAckApdu;
import io.raldenia.edge.bacnet.apdu.SimpleAckApdu;
import io.raldenia.edge.bacnet.exception.BacnetException;
import io.raldenia.edge.bacnet.exception.BacnetTimeoutException;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;

import java.io.ByteArrayOutputStream;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks outgoing confirmed requests, handling segment transmission (for outgoing requests),
 * segment reassembly (for incoming complex-acks), windowed segment exchange, and timeout/retry.
 * <p>
 * States: SENDING_REQUEST -> AWAITING_RESPONSE (once every segment is sent and the final one is
 * acked) -> RECEIVING_RESPONSE (while a segmented complex-ack is reassembled) -> COMPLETED, or
 * TIMED_OUT once the retries run out.
 * <p>
 * Every mutation of a transaction's state, window, sequence, or incoming segment buffers happens
 * while holding that transaction's monitor. The background sweep runs on a single-threaded
 * {@link ScheduledExecutorService} and reschedules itself for the earliest pending deadline, at
 * most {@link #MAX_SWEEP_INTERVAL} ahead.
 */
public final class TransactionStateMachine {

  /**
   * Sends already-encoded APDU bytes to a destination.
   */
  @FunctionalInterface
  public interface ApduSender {
    /**
     * Every call from this class happens while the caller holds the transaction's monitor, and
     * sweeps run on the single scheduler thread. A blocking implementation therefore stalls that
     * transaction and can delay every later timeout.
     */
    void send(Address destination, byte[] encoded);
  }

  private static final Logger log = LoggerFactory.getLogger(TransactionStateMachine.class);

  private static final int INVOKE_ID_MODULUS = 256;
  private static final Duration MAX_SWEEP_INTERVAL = Duration.ofMillis(50);
  /**
   * Proposed window size written into every outgoing segment we create; also the initial send
   * window until the remote reports its actual window size in a SegmentAck.
   */
  private static final int PROPOSED_WINDOW_SIZE = 1;
  /** Window size this implementation advertises in its SegmentAcks. */
  private static final int RESPONSE_WINDOW_SIZE = 1;
  /** Header bytes of an unsegmented confirmed request. */
  private static final int UNSEGMENTED_CONFIRMED_REQUEST_HEADER_SIZE = 4;
  /** Header bytes of a segmented confirmed request. */
  private static final int SEGMENTED_CONFIRMED_REQUEST_HEADER_SIZE = 6;
  /** Sequence numbers are one octet. */
  private static final int MAX_SEGMENTS_PER_MESSAGE = 256;

  private final ApduSender sender;
  private final Clock clock;
  private final ScheduledExecutorService scheduler;
  private final Duration timeout;
  private final int maxRetries;
  private final int maxPendingTransactions;
  private final AtomicInteger nextInvokeId = new AtomicInteger();
  private final Map<Integer, PendingTransaction> pending = new ConcurrentHashMap<>();

  /** Set while running; {@code sweep} reschedules itself at the end of each run while this is true. */
  private volatile boolean running;

  /**
   * The currently-scheduled sweep task, kept so it can be cancelled when a new sweep is scheduled
   * or the state machine stops.
   */
  private volatile ScheduledFuture<?> nextSweep;

  public TransactionStateMachine(final ApduSender sender, final Duration timeout, final int maxRetries) {
    this(sender, Clock.systemUTC(), timeout, maxRetries, INVOKE_ID_MODULUS);
  }

  /** Clock-injectable constructor. */
  public TransactionStateMachine(final ApduSender sender, final Clock clock, final Duration timeout,
      final int maxRetries) {
    this(sender, clock, timeout, maxRetries, INVOKE_ID_MODULUS);
  }

  /** Clock-injectable constructor with a bound on pending transactions (clamped to 1..256). */
  public TransactionStateMachine(final ApduSender sender, final Clock clock, final Duration timeout,
      final int maxRetries, final int maxPendingTransactions) {
    this.sender = sender;
    this.clock = clock;
    this.timeout = timeout;
    this.maxRetries = maxRetries;
    // Invoke IDs are one octet, so no more than 256 transactions can ever be distinguishable at
    // once. For example, 1000 becomes 256 and 0 becomes 1.
    this.maxPendingTransactions = Math.max(1, Math.min(maxPendingTransactions, INVOKE_ID_MODULUS));
    this.scheduler = Executors.newSingleThreadScheduledExecutor(
        Thread.ofPlatform().name("bacnet-tsm").daemon(true).factory());
  }

  public void start() {
    // No sweep is scheduled here. The first one runs when a request is sent or a SegmentAck
    // arrives, and each sweep then keeps the chain going.
    running = true;
  }

  /**
   * Cancels the currently-scheduled sweep and shuts down the scheduler.
   * Safe to call more than once, or on a state machine that was never started.
   */
  public void stop() {
    running = false;
    ScheduledFuture<?> current = nextSweep;
    if (current != null) {
      current.cancel(false);
    }
    // Sweeps that are already queued are dropped, and pending futures are left uncompleted.
    scheduler.shutdownNow();
  }

  public void close() {
    stop();
  }

  /**
   * Assigns an invoke ID, records the transaction, kicks off sending (immediately sending the first
   * window of segments, or the single request APDU if unsegmented), and returns a
   * CompletableFuture that completes with the matching response APDU (ComplexAck/Error/etc).
   *
   * @param destination the remote device address
   * @param requestWithoutId the confirmed request, built with a placeholder invoke ID - the
   *                         state machine assigns a real one (see ConfirmedRequestApdu#withInvokeId)
   */
  public CompletableFuture<Apdu> sendConfirmedRequest(final Address destination, final ConfirmedRequestApdu requestWithoutId) {
    // This check is a fast rejection; invoke ID allocation below still copes with a full ID space
    // on its own.
    if (pending.size() >= maxPendingTransactions) {
      log.warn("Transaction state machine pending limit {} reached; rejecting new confirmed request",
          maxPendingTransactions);
      return CompletableFuture.failedFuture(new BacnetException("Pending transaction limit reached: " + maxPendingTransactions));
    }

    // Allocate via CAS so two concurrent callers can't pick the same invoke_id; skip IDs that are
    // still in use until a free one is found.
    int invokeId = -1;
    for (int attempts = 0; attempts < INVOKE_ID_MODULUS; attempts++) {
      // Wraps 255 back to 0. At most 256 candidates are tried, so one full lap without a free ID
      // fails the request instead of spinning.
      int candidate = nextInvokeId.getAndUpdate(i -> (i + 1) % INVOKE_ID_MODULUS);
      if (!pending.containsKey(candidate)) {
        invokeId = candidate;
        break;
      }
    }
    if (invokeId == -1) {
      log.warn("Transaction state machine could not find a free invoke ID; rejecting new confirmed request");
      return CompletableFuture.failedFuture(new BacnetException("No free invoke ID available"));
    }
    final var request = requestWithoutId.withInvokeId(invokeId);

    final var future = new CompletableFuture<Apdu>();
    // The first deadline starts here, and sendNextOutgoingWindow refreshes it once sending begins.
    final var transaction = new PendingTransaction(request, destination, future, maxRetries,
        clock.instant().plus(timeout));
    pending.put(invokeId, transaction);
    // The transaction is already visible in pending, so holding its monitor keeps a fast
    // SegmentAck or response from touching it before its segments exist.
    synchronized (transaction) {
      prepareAndSendRequest(transaction);
    }
    // Kick an immediate sweep so rescheduling takes the new deadline into account right away.
    scheduler.execute(this::sweep);
    return future;
  }

  /**
   * Routes an incoming APDU to the right handler. Ignores PDU types unrelated to confirmed
   * services (unconfirmed requests, etc).
   */
  public void handleApdu(final Apdu apdu) {
    switch (apdu) {
      case SegmentAckApdu ack -> handleSegmentAck(ack);
      case ComplexAckApdu ack -> handleResponse(ack.invokeId(), ack);
      case SimpleAckApdu ack -> handleResponse(ack.invokeId(), ack);
      case ErrorApdu error -> handleResponse(error.invokeId(), error);
      case RejectApdu reject -> handleResponse(reject.invokeId(), reject);
      case AbortApdu abort -> handleResponse(abort.invokeId(), abort);
      default -> {
        // Unconfirmed requests, I-Am broadcasts, etc - not our concern here.
      }
    }
  }

  private void handleResponse(final int invokeId, final Apdu response) {
    final var transaction = pending.get(invokeId);
    if (transaction == null) {
      // A response with no matching transaction is silently discarded.
      return;
    }
    synchronized (transaction) {
      if (transaction.state == State.COMPLETED || transaction.state == State.TIMED_OUT) {
        // Already finished - ignore anything else that shows up for this invoke ID.
        return;
      }
      // Only a segmented ComplexAck goes through reassembly; an unsegmented one completes
      // directly.
      if (response instanceof final ComplexAckApdu ack && ack.segmented()) {
        handleSegmentedComplexAck(transaction, ack);
      } else {
        // Error, Reject and Abort also complete the future normally, so callers must check the
        // APDU type to detect failure.
        complete(transaction, response);
      }
    }
  }

  /**
   * Runs on the background scheduler - calls handleTimeout on any transaction whose deadline has
   * passed. Package-private so tests can drive it deterministically with a controlled clock.
   * Reschedules itself for the next pending deadline while the state machine is running.
   */
  void sweep() {
    try {
      final var now = clock.instant();
      // Collect expired transactions without holding locks over the map iteration, then handle each.
      final List<PendingTransaction> expired = new ArrayList<>();
      for (final var t : pending.values()) {
        // A deadline equal to now counts as expired.
        if (!now.isBefore(t.deadline)) {
          expired.add(t);
        }
      }
      // handleTimeout re-checks the state under the monitor, since a transaction may complete
      // between collection and handling.
      for (final var t : expired) {
        handleTimeout(t, now);
      }
    } catch (final RuntimeException e) {
      // Catch RuntimeException so the sweep still gets rescheduled.
      log.error("Transaction state machine sweep failed; rescheduling anyway", e);
    } finally {
      // Runs even after a failed pass, so one bad transaction cannot stop all later timeouts.
      scheduleNextSweep();
    }
  }

  private void prepareAndSendRequest(final PendingTransaction t) {
    final var request = t.originalRequest;
    final var maxApdu = request.maxApduLengthAccepted();
    final var params = request.serviceParameters();

    // Every size failure here also ends as TIMED_OUT with a BacnetTimeoutException, through
    // fail().
    if (maxApdu < UNSEGMENTED_CONFIRMED_REQUEST_HEADER_SIZE) {
      fail(t, "maxApduLengthAccepted too small for a confirmed request header: " + maxApdu);
      return;
    }

    // With maxApdu 50, up to 46 parameter bytes fit in a single unsegmented APDU.
    if (params.length <= maxApdu - UNSEGMENTED_CONFIRMED_REQUEST_HEADER_SIZE) {
      t.outgoingSegments = List.of(request);
    } else {
      final var payloadSize = maxApdu - SEGMENTED_CONFIRMED_REQUEST_HEADER_SIZE;
      // A maxApdu of 4 or 5 fits an unsegmented header but not a segmented one.
      if (payloadSize <= 0) {
        fail(t, "maxApduLengthAccepted too small for a segmented confirmed request: " + maxApdu);
        return;
      }
      // Ceiling division. For example, 1000 bytes with maxApdu 206 gives a payload of 200 and 5
      // segments, the last one full.
      final var segmentCount = (params.length + payloadSize - 1) / payloadSize;
      // A 257th segment would need a sequence number that does not fit in one octet.
      if (segmentCount > MAX_SEGMENTS_PER_MESSAGE) {
        fail(t, "confirmed request requires more than " + MAX_SEGMENTS_PER_MESSAGE + " segments");
        return;
      }
      final List<ConfirmedRequestApdu> segments = new ArrayList<>(segmentCount);
      for (int i = 0; i < segmentCount; i++) {
        final var offset = i * payloadSize;
        final var length = Math.min(payloadSize, params.length - offset);
        final var segmentParameters = Arrays.copyOfRange(params, offset, offset + length);
        // moreFollows is false only on the last segment.
        segments.add(request.withSegment(i, i < segmentCount - 1, PROPOSED_WINDOW_SIZE, segmentParameters));
      }
      t.outgoingSegments = segments;
    }
    t.nextOutgoingSequence = 0;
    // -1 means "nothing acked yet"; the send window starts at the proposed size until the remote
    // reports its actual window size.
    t.lastAckedOutgoingSequence = -1;
    t.outgoingActualWindowSize = PROPOSED_WINDOW_SIZE;
    t.requestFullySent = false;
    t.state = State.SENDING_REQUEST;
    sendNextOutgoingWindow(t);
  }

  /**
   * Sends segments until the window past {@code lastAckedOutgoingSequence} is full or every
   * remaining segment has been sent, then refreshes the deadline. Sets requestFullySent once the
   * final segment goes out, so a later positive SegmentAck of it transitions to AWAITING_RESPONSE.
   */
  private void sendNextOutgoingWindow(final PendingTransaction t) {
    if (t.state != State.SENDING_REQUEST) {
      return;
    }
    // Use the remote's reported actual window size; fall back to the proposed size if it is not positive.
    final var window = t.outgoingActualWindowSize > 0 ? t.outgoingActualWindowSize : PROPOSED_WINDOW_SIZE;
    // Segments up to lastAcked + window may be outstanding. With lastAcked -1 and window 1, only
    // segment 0 goes out. After a positive ack of 0 with window 3, segments 1, 2 and 3 go out.
    while (t.nextOutgoingSequence < t.outgoingSegments.size()
        && t.nextOutgoingSequence - t.lastAckedOutgoingSequence <= window) {
      sendApdu(t.destination, t.outgoingSegments.get(t.nextOutgoingSequence));
      t.nextOutgoingSequence++;
    }
    if (t.nextOutgoingSequence == t.outgoingSegments.size()) {
      t.requestFullySent = true;
    }
    // The deadline is refreshed even when nothing was sent, so every SegmentAck extends the
    // transaction.
    t.deadline = clock.instant().plus(timeout);
  }

  private void handleSegmentAck(final SegmentAckApdu ack) {
    final PendingTransaction t = pending.get(ack.invokeId());
    if (t == null) {
      return;
    }
    synchronized (t) {
      if (t.state != State.SENDING_REQUEST) {
        // Only meaningful while we're mid-outgoing-request - ignore stray SegmentAcks otherwise
        // (e.g. a duplicate arriving after all segments were already acked).
        return;
      }
      final var ackSeq = ack.sequenceNumber();
      if (ack.negativeAck()) {
        // Remote wants a resend starting at ackSeq+1.
        t.lastAckedOutgoingSequence = ackSeq;
        // A negative ack leaves the window size unchanged; only positive acks update it.
        t.nextOutgoingSequence = ackSeq + 1;
        // A negative ack invalidates any earlier "all segments sent" claim - we have to resend
        // from the requested point, so the final-ack shortcut to AWAITING_RESPONSE no longer
        // applies until the final segment has been sent again.
        t.requestFullySent = false;
      } else {
        t.lastAckedOutgoingSequence = ackSeq;
        // A negative or zero value here is replaced by PROPOSED_WINDOW_SIZE when the window is
        // next used.
        t.outgoingActualWindowSize = ack.actualWindowSize();
      }
      t.deadline = clock.instant().plus(timeout);
      sendNextOutgoingWindow(t);
      // Must follow sendNextOutgoingWindow, because that call sets requestFullySent, which is
      // needed after a negative ack of the final segment.
      maybeTransitionToAwaitingResponse(t);
    }
    scheduler.execute(this::sweep);
  }

  /**
   * Transitions SENDING_REQUEST -> AWAITING_RESPONSE only when every outgoing segment has been
   * sent (requestFullySent) AND the most recent SegmentAck named the final segment's sequence
   * number.
   */
  private void maybeTransitionToAwaitingResponse(final PendingTransaction t) {
    // The isEmpty check keeps size() - 1 from matching lastAcked -1 when there are no segments.
    if (t.requestFullySent
        && !t.outgoingSegments.isEmpty()
        && t.lastAckedOutgoingSequence == t.outgoingSegments.size() - 1) {
      t.state = State.AWAITING_RESPONSE;
      t.deadline = clock.instant().plus(timeout);
    }
  }

  private void handleSegmentedComplexAck(final PendingTransaction t, final ComplexAckApdu ack) {
    t.state = State.RECEIVING_RESPONSE;
    final var seq = ack.sequenceNumber();
    // A duplicate sequence number replaces the earlier bytes, so resent segments do not add data
    // twice.
    t.incomingSegments.put(seq, ack.serviceParameters());
    if (t.incomingServiceChoice == null) {
      // The service choice is taken from the first segment to arrive, whichever sequence number it
      // carries.
      t.incomingServiceChoice = ack.serviceChoice();
    }

    // Advance nextExpectedIncomingSequence past the consecutive segments we now hold.
    while (t.incomingSegments.containsKey(t.nextExpectedIncomingSequence)) {
      t.nextExpectedIncomingSequence++;
    }
    final var highestConsecutive = t.nextExpectedIncomingSequence - 1;
    // No SegmentAck is sent until segment 0 has arrived, because there is no valid sequence number
    // to acknowledge before then.
    if (highestConsecutive >= 0) {
      // Negative ack when the segment just received leaves a gap behind it, asking for a resend
      // starting at highestConsecutive + 1; positive ack otherwise.
      final var negativeAck = highestConsecutive < seq;
      sendApdu(t.destination,
          new SegmentAckApdu(negativeAck, false, t.originalRequest.invokeId(), highestConsecutive, RESPONSE_WINDOW_SIZE));
    }

    if (!ack.moreFollows()) {
      t.incomingFinalSequence = seq;
      t.incomingFinalReceived = true;
    }

    // Completes only when the final segment is known and every sequence from 0 through it is held;
    // a gap keeps reassembly waiting.
    if (t.incomingFinalReceived && t.incomingFinalSequence != null
        && t.nextExpectedIncomingSequence == t.incomingFinalSequence + 1) {
      // TreeMap iterates in ascending sequence order, so segments join in order whatever order
      // they arrived in.
      final var reassembled = concatenate(t.incomingSegments);
      complete(t, ComplexAckApdu.unsegmented(t.originalRequest.invokeId(), t.incomingServiceChoice, reassembled));
    } else {
      t.deadline = clock.instant().plus(timeout);
    }
  }

  private void handleTimeout(final PendingTransaction t, final Instant now) {
    synchronized (t) {
      if (t.state == State.COMPLETED || t.state == State.TIMED_OUT) {
        return;
      }
      // The deadline may have been refreshed since the sweep collected this transaction.
      if (now.isBefore(t.deadline)) {
        return;
      }
      // With maxRetries 2, the transaction fails on the third timeout, after 3 attempts in all.
      if (t.retriesRemaining <= 0) {
        fail(t, "No response to invoke ID " + t.originalRequest.invokeId() + " after " + (maxRetries + 1) + " attempt(s)");
        return;
      }
      t.retriesRemaining--;
      // The deadline is based on the sweep's timestamp, not on a fresh clock read.
      t.deadline = now.plus(timeout);

      // Resend from the last acked segment, or from scratch if none.
      switch (t.state) {
        case SENDING_REQUEST -> {
          // Resends start just past the last acknowledged segment, or from 0 if nothing was
          // acknowledged.
          t.nextOutgoingSequence = t.lastAckedOutgoingSequence + 1;
          // If everything was acked already, resend the final segment.
          if (t.nextOutgoingSequence >= t.outgoingSegments.size()) {
            // After a completed ack of everything, this resends the final segment, which must be
            // acknowledged again before AWAITING_RESPONSE.
            t.nextOutgoingSequence = Math.max(0, t.outgoingSegments.size() - 1);
          }
          t.requestFullySent = false;
          sendNextOutgoingWindow(t);
        }
        case AWAITING_RESPONSE -> {
          // Everything was already sent - resending just the last segment is enough to prompt a
          // fresh response/ack from the server.
          t.nextOutgoingSequence = Math.max(0, t.outgoingSegments.size() - 1);
          // Setting lastAcked one below the final segment makes the window admit only the final
          // segment. With 5 segments, 4 is resent. An unsegmented request resends segment 0 with
          // lastAcked -1.
          t.lastAckedOutgoingSequence = t.nextOutgoingSequence - 1;
          t.requestFullySent = false;
          t.state = State.SENDING_REQUEST;
          sendNextOutgoingWindow(t);
        }
        case RECEIVING_RESPONSE -> {
          // A segmented complex-ack reassembly has stalled past the timeout: send a negative
          // SegmentAck for the current highest consecutive segment to prompt the server to resend.
          final var ackSeq = t.nextExpectedIncomingSequence - 1;
          sendApdu(t.destination,
              new SegmentAckApdu(true, false, t.originalRequest.invokeId(), ackSeq, RESPONSE_WINDOW_SIZE));
        }
        // COMPLETED and TIMED_OUT returned earlier, so only an unknown state reaches here.
        default -> throw new IllegalStateException("Unexpected transaction state: " + t.state);
      }
    }
  }

  private void complete(final PendingTransaction t, final Apdu response) {
    t.state = State.COMPLETED;
    // Removal comes first, so the invoke ID can be reused by a request issued from a completion
    // callback.
    pending.remove(t.originalRequest.invokeId());
    // Called while holding the transaction's monitor, so a concurrent sweep() can't fail the same
    // future; the transaction is removed from pending before the callbacks run.
    t.future.complete(response);
  }

  private void fail(final PendingTransaction t, final String message) {
    // This path is also used for size failures, not only exhausted retries.
    t.state = State.TIMED_OUT;
    pending.remove(t.originalRequest.invokeId());
    t.future.completeExceptionally(new BacnetTimeoutException(message));
  }

  private void sendApdu(final Address destination, final Apdu apdu) {
    final var buffer = new EncodeBuffer();
    apdu.encode(buffer);
    sender.send(destination, buffer.toByteArray());
  }

  /**
   * The caller must ensure the keys run 0..n with no gaps; this method joins whatever values it is
   * given.
   */
  private static byte[] concatenate(final NavigableMap<Integer, byte[]> segments) {
    final var out = new ByteArrayOutputStream();
    for (final var segment : segments.values()) {
      out.writeBytes(segment);
    }
    return out.toByteArray();
  }

  /**
   * Schedules the next sweep for the earliest pending transaction's deadline, but never more than
   * {@link #MAX_SWEEP_INTERVAL} ahead, cancelling any previously scheduled sweep. Does nothing
   * once the state machine is no longer running.
   */
  private void scheduleNextSweep() {
    // After stop(), the current sweep ends the chain instead of scheduling onto a shut-down
    // executor.
    if (!running) {
      return;
    }
    final var now = clock.instant();
    Instant earliest = null;
    for (final PendingTransaction t : pending.values()) {
      // Picks the earliest deadline among all pending transactions.
      if (earliest == null || t.deadline.isBefore(earliest)) {
        earliest = t.deadline;
      }
    }
    long delayMillis;
    if (earliest == null) {
      delayMillis = MAX_SWEEP_INTERVAL.toMillis();
    } else if (!earliest.isAfter(now)) {
      delayMillis = 0;
    } else {
      // For example, a deadline 2 s away gives 2000 ms, which is capped at 50 ms; one 10 ms away
      // gives 10 ms.
      delayMillis = Duration.between(now, earliest).toMillis();
      if (delayMillis > MAX_SWEEP_INTERVAL.toMillis()) {
        delayMillis = MAX_SWEEP_INTERVAL.toMillis();
      }
    }
    // Replaces any previous schedule, so an immediate sweep does not leave an extra timed sweep
    // queued behind it.
    final ScheduledFuture<?> current = nextSweep;
    if (current != null) {
      current.cancel(false);
    }
    nextSweep = scheduler.schedule(this::sweep, delayMillis, TimeUnit.MILLISECONDS);
  }

  private enum State {
    SENDING_REQUEST,
    AWAITING_RESPONSE,
    RECEIVING_RESPONSE,
    COMPLETED,
    TIMED_OUT
  }

  /**
   * Per-transaction state. Mutable fields are plain (non-volatile) and only changed while holding
   * the transaction's monitor; {@link #state} is {@code volatile}.
   */
  private static final class PendingTransaction {
    private final ConfirmedRequestApdu originalRequest;
    private final Address destination;
    private final CompletableFuture<Apdu> future;
    private Instant deadline;
    private volatile State state;
    private int retriesRemaining;
    // Outgoing request segmentation
    private List<ConfirmedRequestApdu> outgoingSegments = List.of();
    private int nextOutgoingSequence;
    private int lastAckedOutgoingSequence = -1;
    /**
     * The send window: starts at {@link #PROPOSED_WINDOW_SIZE}, then takes the actual window size
     * the remote last reported in a positive SegmentAck.
     */
    private int outgoingActualWindowSize;
    /** True once every outgoing segment has been sent at least once (set by sendNextOutgoingWindow). */
    private boolean requestFullySent;
    // Incoming response reassembly
    private final NavigableMap<Integer, byte[]> incomingSegments = new TreeMap<>();
    /**
     * All segments below this number are held, so it is also the first missing sequence.
     */
    private int nextExpectedIncomingSequence;
    private Integer incomingServiceChoice;
    private Integer incomingFinalSequence;
    private boolean incomingFinalReceived;

    private PendingTransaction(final ConfirmedRequestApdu originalRequest, final Address destination,
        final CompletableFuture<Apdu> future, final int maxRetries, final Instant deadline) {
      this.originalRequest = originalRequest;
      this.destination = destination;
      this.future = future;
      this.retriesRemaining = maxRetries;
      this.deadline = deadline;
    }
  }
}
