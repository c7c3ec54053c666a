/*
 * Acts as a passive MS/TP station. Each cycle it either continues a pending answer or consumes the
 * frame the base loop dequeued, dispatching data, test-request and test-response frames. A
 * data-expecting-reply request switches it to ANSWERING, records the request and a 250 ms
 * deadline, and calls the frame handler. The reply arrives through submitReply and is sent as soon
 * as it is seen; if the deadline passes first, Reply-Postponed goes back to the requester.
 * pendingReply is shared with callers of submitReply, so reads and writes of it take the object's
 * monitor.
 */
package io.raldenia.edge.bacnet.transport.mstp;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MS/TP subordinate (slave) node state machine.
 *
 * <p>A subordinate is passive:
 * <ul>
 *   <li>It does <em>not</em> participate in token passing.</li>
 *   <li>When a BACnet-Data-Expecting-Reply frame addressed to this station
 *       arrives (broadcasts are ignored), the subordinate sends the reply
 *       provided by the higher layers, or a Reply-Postponed frame if no
 *       reply is available before the reply delay expires.</li>
 *   <li>It also answers Test-Request frames.</li>
 * </ul>
 */
public final class MstpSubordinateNode extends MstpNode {

    private static final Logger log = LoggerFactory.getLogger(MstpSubordinateNode.class);

    private static final int MAX_STATION_ADDRESS = 254;
    private enum SubordinateState { IDLE, ANSWERING }

    private SubordinateState state = SubordinateState.IDLE;
    /**
     * Kept for the duration of an answer so a Reply-Postponed can be addressed to the requester's
     * source station.
     */
    private MstpFrame requestFrame;
    /**
     * Holds at most one reply; a second submitReply before it is sent overwrites the first.
     */
    private MstpFrame pendingReply;
    private long replyDeadlineNanos;

    public MstpSubordinateNode(final SerialPort serialPort, final int thisStation) {
        super(serialPort, thisStation);
        // The range is checked after the super call, so 255 and negative stations are rejected.
        if (thisStation < 0 || thisStation > MAX_STATION_ADDRESS) {
            throw new IllegalArgumentException("Subordinate station address must be 0-" + MAX_STATION_ADDRESS + ", got " + thisStation);
        }
    }

    /**
     * Always throws, so traffic that expects a reply cannot be originated through this node.
     */
    @Override
    public void submitOutgoing(final MstpFrame frame) {
        // A subordinate can only reply to a request; it cannot initiate traffic.
        throw new UnsupportedOperationException(
                "Subordinate MS/TP nodes cannot originate outgoing traffic without a manager request");
    }

    @Override
    public synchronized void submitReply(final MstpFrame frame) {
        // A reply submitted while IDLE is cleared by the next startAnswering before it can be
        // sent.
        this.pendingReply = frame;
    }

    @Override
    protected void onCycle() {
        // An answer in progress takes precedence over handling newly received frames.
        if (state == SubordinateState.ANSWERING) {
            continueAnswering();
            return;
        }

        if (!receivedValidFrame) {
            return;
        }

        // Clearing the base fields marks the frame as consumed for this cycle.
        MstpFrame frame = receivedFrame;
        receivedFrame = null;
        receivedValidFrame = false;

        if (frame == null || !frame.isForStationOrBroadcast(thisStation())) {
            return;
        }

        Optional<MstpFrameType> frameType = frame.frameType();
        if (frameType.isEmpty()) {
            log.trace("MS/TP subordinate {} ignoring unknown frame type", thisStation());
            return;
        }

        // Broadcast requests and broadcast tokens are filtered out, so a broadcast never makes
        // this station transmit.
        if (frame.isBroadcast()
                && (frameType.get() == MstpFrameType.BACNET_DATA_EXPECTING_REPLY
                    || frameType.get() == MstpFrameType.TEST_REQUEST
                    || frameType.get() == MstpFrameType.TOKEN)) {
            log.trace("MS/TP subordinate {} ignoring broadcast {}", thisStation(), frameType.get());
            return;
        }

        switch (frameType.get()) {
            case BACNET_DATA_NOT_EXPECTING_REPLY -> handleDataNotExpectingReply(frame);
            case BACNET_DATA_EXPECTING_REPLY -> {
                if (frame.isForStation(thisStation())) {
                    startAnswering(frame);
                }
            }
            case TEST_REQUEST -> {
                if (frame.isForStation(thisStation())) {
                    sendTestResponse(frame);
                }
            }
            case TEST_RESPONSE -> {
                MstpFrameHandler handler = frameHandler();
                if (handler != null) {
                    handler.onTestResponse(frame);
                }
            }
            default -> log.trace("MS/TP subordinate {} ignoring frame {}", thisStation(), frameType.get());
        }
    }

    private void handleDataNotExpectingReply(final MstpFrame frame) {
        MstpFrameHandler handler = frameHandler();
        if (handler != null) {
            handler.onDataNotExpectingReply(frame);
        }
    }

    /**
     * A stale reply is cleared before the handler runs. The handler is called outside the monitor,
     * so other threads can still call submitReply. If the handler replied synchronously, the reply
     * goes out in this same cycle. For example, MstpNetwork.deliverApdu hands the APDU to its
     * listener; the listener calls send with a non-confirmed APDU, which calls submitReply.
     */
    private void startAnswering(final MstpFrame frame) {
        state = SubordinateState.ANSWERING;
        this.requestFrame = frame;
        synchronized (this) {
            this.pendingReply = null;
        }
        this.replyDeadlineNanos = System.nanoTime() + replyDelayNanos();

        MstpFrameHandler handler = frameHandler();
        if (handler != null) {
            handler.onDataExpectingReply(frame);
        }

        synchronized (this) {
            if (pendingReply != null) {
                sendFrame(pendingReply);
                clearAnswering();
            }
        }
    }

    /**
     * Runs once per cycle while ANSWERING. If a request arrives at time t and no reply is
     * submitted, cycles about 1 ms apart keep waiting until t + 250 ms. Then an empty
     * Reply-Postponed is sent to the requester and the node returns to IDLE. sendFrame runs under
     * the monitor, so submitReply blocks during the write.
     */
    private synchronized void continueAnswering() {
        if (pendingReply != null) {
            sendFrame(pendingReply);
            clearAnswering();
        } else if (System.nanoTime() >= replyDeadlineNanos) {
            MstpFrame postponed = new MstpFrame(
                    MstpFrameType.REPLY_POSTPONED,
                    requestFrame.sourceAddress(),
                    thisStation(),
                    new byte[0]);
            sendFrame(postponed);
            clearAnswering();
        }
    }

    /**
     * Echoes the request's data back to its sender.
     */
    private void sendTestResponse(final MstpFrame frame) {
        MstpFrame response = new MstpFrame(
                MstpFrameType.TEST_RESPONSE,
                frame.sourceAddress(),
                thisStation(),
                frame.data());
        sendFrame(response);
    }

    private void clearAnswering() {
        state = SubordinateState.IDLE;
        requestFrame = null;
        pendingReply = null;
    }

    /**
     * Time allowed for a reply before Reply-Postponed is sent: 250 ms.
     */
    private static long replyDelayNanos() {
        // 250 ms to wait for a reply before sending Reply-Postponed.
        return 250_000_000L;
    }
}
