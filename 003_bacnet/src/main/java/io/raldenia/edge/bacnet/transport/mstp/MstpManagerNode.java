/*
 * Runs the manager side of an MS/TP token ring as a state machine that the base class drives by
 * calling onCycle repeatedly, one step per call. Each state method reads the inherited
 * receivedValidFrame and receivedFrame fields, sends frames with sendFrame, and picks the next
 * state. Outgoing data waits in the inherited send queue and is sent only while this station holds
 * the token. A reply to a data request is passed between threads through replyFrame, which
 * submitReply and answerDataRequest both access under this object's lock.
 */
package io.raldenia.edge.bacnet.transport.mstp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An MS/TP manager node. It receives the token, sends its own queued frames within
 * {@code maxInfoFrames}, then passes the token to its next known station, learning successors by
 * {@code Poll For Manager} as stations join.
 */
public final class MstpManagerNode extends MstpNode {

    private static final Logger log = LoggerFactory.getLogger(MstpManagerNode.class);

    /**
     * The states are run by onCycle; each state method sets the state that the next cycle runs.
     */
    private enum ManagerState {
        IDLE,
        USE_TOKEN,
        WAIT_FOR_REPLY,
        DONE_WITH_TOKEN,
        PASS_TOKEN,
        NO_TOKEN,
        POLL_FOR_MANAGER,
        ANSWER_DATA_REQUEST
    }

    /**
     * Highest address polled for successors; adjacent wraps past it back to 0.
     */
    private final int maxManager;
    private final int maxInfoFrames;
    /**
     * Silence limit for a successor to start using a passed token, and the wait between successive
     * polls.
     */
    private final int usageTimeoutMillis;

    private ManagerState state;
    /**
     * Equals thisStation whenever no successor is known, which makes doneWithToken and
     * pollForManager search for one.
     */
    private int nextStation;
    /**
     * Address most recently polled; it is reset to thisStation once a successor answers or a
     * maintenance poll round ends.
     */
    private int pollStation;
    private int retryCount;
    /**
     * Counts token passes; at 49 doneWithToken polls one gap address before passing the token
     * again. It starts at POLL_INTERVAL rather than 0.
     */
    private int tokenCount;
    /**
     * Frames sent in the current token hold. Setting it to maxInfoFrames ends the hold, because
     * doneWithToken then stops returning to USE_TOKEN.
     */
    private int frameCount;
    /**
     * True when no other manager answered a full poll round, so this station keeps the token and
     * keeps polling on its own.
     */
    private boolean soleManager;
    private boolean receivedToken;

    /**
     * Deadline for the frame handler to supply a reply, set 250 ms after the request arrives.
     */
    private long replyDeadlineNanos;
    /**
     * Reply slot filled by submitReply while in ANSWER_DATA_REQUEST and emptied by
     * answerDataRequest once sent.
     */
    private MstpFrame replyFrame;

    public MstpManagerNode(SerialPort port, int thisStation) {
        this(port, thisStation, MstpConstants.MAX_MANAGER_ADDRESS);
    }

    public MstpManagerNode(SerialPort port, int thisStation, int maxManager) {
        this(port, thisStation, maxManager, MstpConstants.DEFAULT_MAX_INFO_FRAMES);
    }

    /**
     * Both addresses are limited to 0-127, and maxManager must be at least thisStation so that
     * this station lies within the polled range. nextStation starts equal to thisStation, so the
     * first token hold ends with a poll for a successor.
     */
    public MstpManagerNode(SerialPort port, int thisStation, int maxManager, int maxInfoFrames) {
        super(port, thisStation);
        if (thisStation < 0 || thisStation > MstpConstants.MAX_MANAGER_ADDRESS) {
            throw new IllegalArgumentException("Manager station address must be 0-127, got " + thisStation);
        }
        if (maxManager < thisStation || maxManager > MstpConstants.MAX_MANAGER_ADDRESS) {
            throw new IllegalArgumentException("maxManager must be between thisStation and 127");
        }
        if (maxInfoFrames < 1 || maxInfoFrames > 255) {
            throw new IllegalArgumentException("maxInfoFrames must be 1-255, got " + maxInfoFrames);
        }
        this.maxManager = maxManager;
        this.maxInfoFrames = maxInfoFrames;
        this.usageTimeoutMillis = MstpConstants.USAGE_TIMEOUT_MILLIS;
        this.nextStation = thisStation;
        this.pollStation = thisStation;
        this.tokenCount = MstpConstants.POLL_INTERVAL;
        this.state = ManagerState.IDLE;
    }

    public int maxInfoFrames() {
        return maxInfoFrames;
    }

    /**
     * A full queue drops the frame with a warning and throws nothing. Queued frames go out only
     * during USE_TOKEN.
     */
    @Override
    public void submitOutgoing(MstpFrame frame) {
        if (!sendQueue().offer(frame)) {
            log.warn("MS/TP manager {} send queue full; dropping {} to {}",
                    thisStation(), frame.frameType(), frame.destinationAddress());
        }
    }

    /**
     * Only the first reply given while a request is pending goes into the slot. A later reply, or
     * one given in any other state, is queued and sent as ordinary data during a later token hold.
     */
    @Override
    public synchronized void submitReply(MstpFrame frame) {
        if (state == ManagerState.ANSWER_DATA_REQUEST && replyFrame == null) {
            replyFrame = frame;
        } else if (!sendQueue().offer(frame)) {
            log.warn("MS/TP manager {} send queue full; dropping reply {} to {}",
                    thisStation(), frame.frameType(), frame.destinationAddress());
        }
    }

    public boolean hasReceivedToken() {
        return receivedToken;
    }

    @Override
    protected void onCycle() {
        switch (state) {
            case IDLE -> idle();
            case USE_TOKEN -> useToken();
            case WAIT_FOR_REPLY -> waitForReply();
            case DONE_WITH_TOKEN -> doneWithToken();
            case PASS_TOKEN -> passToken();
            case NO_TOKEN -> noToken();
            case POLL_FOR_MANAGER -> pollForManager();
            case ANSWER_DATA_REQUEST -> answerDataRequest();
            default -> state = ManagerState.IDLE;
        }
    }

    /**
     * The flag is cleared before the frame is handled. If handling moved the state, for example to
     * USE_TOKEN or ANSWER_DATA_REQUEST, the lost-token check is skipped for this cycle.
     */
    private void idle() {
        if (receivedValidFrame) {
            MstpFrame frame = receivedFrame;
            receivedValidFrame = false;
            if (frame != null) {
                idleHandleFrame(frame);
            }
        }
        if (state != ManagerState.IDLE) {
            return;
        }
        if (silenceMillis() >= MstpConstants.NO_TOKEN_TIMEOUT_MILLIS) {
            log.debug("MS/TP manager {} lost token", thisStation());
            state = ManagerState.NO_TOKEN;
        }
    }

    /**
     * The order of checks matters: broadcast tokens and broadcast reply requests are dropped
     * before any address test, because no single station may answer them. receivedFrame is left
     * set only for a data request needing a reply, because answerDataRequest needs the requester's
     * address to send REPLY_POSTPONED.
     */
    private void idleHandleFrame(MstpFrame frame) {
        MstpFrameType type = frame.frameType().orElse(null);
        if (type == null) {
            log.trace("MS/TP manager {} received unknown frame type", thisStation());
            receivedFrame = null;
        } else if (frame.isBroadcast() && isTokenOrReplyRequest(type)) {
            log.trace("MS/TP manager {} ignoring broadcast {} frame", thisStation(), type);
            receivedFrame = null;
        } else if (frame.isForStation(thisStation())
                && (type == MstpFrameType.REPLY_TO_POLL_FOR_MANAGER
                || type == MstpFrameType.REPLY_POSTPONED)) {
            log.trace("MS/TP manager {} received unexpected reply frame {}", thisStation(), type);
            receivedFrame = null;
        } else if (frame.isForStation(thisStation()) && type == MstpFrameType.TOKEN) {
            receivedToken(frame);
        } else if (frame.isForStation(thisStation())
                && type == MstpFrameType.POLL_FOR_MANAGER) {
            // The answer to a poll goes back to the poller's source address with an empty payload.
            sendFrame(new MstpFrame(MstpFrameType.REPLY_TO_POLL_FOR_MANAGER,
                    frame.sourceAddress(), thisStation(), new byte[0]));
            receivedFrame = null;
        } else if (frame.isForStationOrBroadcast(thisStation())
                && (type == MstpFrameType.BACNET_DATA_NOT_EXPECTING_REPLY
                || type == MstpFrameType.TEST_RESPONSE)) {
            receivedDataNoReply(frame);
            receivedFrame = null;
        } else if (frame.isForStation(thisStation())
                && (type == MstpFrameType.BACNET_DATA_EXPECTING_REPLY
                || type == MstpFrameType.TEST_REQUEST)) {
            receivedDataNeedingReply(frame);
        } else {
            log.trace("MS/TP manager {} ignoring frame {}", thisStation(), frame);
            receivedFrame = null;
        }
    }

    /**
     * A token from another station means this one is not alone, so soleManager is cleared and the
     * frame count for the new hold starts at 0.
     */
    private void receivedToken(MstpFrame frame) {
        receivedToken = true;
        log.trace("MS/TP manager {} received token from {}", thisStation(), frame.sourceAddress());
        frameCount = 0;
        soleManager = false;
        // A successor that is still unknown is found by polling once the token has been used.
        state = ManagerState.USE_TOKEN;
        receivedFrame = null;
    }

    /**
     * An empty queue ends the hold at once by setting frameCount to maxInfoFrames. With
     * maxInfoFrames 3 and three queued frames that expect no reply, three cycles each send one
     * frame. frameCount then reaches 3 and the token moves on.
     */
    private void useToken() {
        if (receivedValidFrame) {
            requeueReceivedFrame();
        }
        MstpFrame frameToSend = sendQueue().poll();
        if (frameToSend == null) {
            frameCount = maxInfoFrames;
            state = ManagerState.DONE_WITH_TOKEN;
            return;
        }
        MstpFrameType type = frameToSend.frameType().orElse(null);
        if (type == MstpFrameType.BACNET_DATA_NOT_EXPECTING_REPLY
                || type == MstpFrameType.TEST_RESPONSE) {
            state = ManagerState.DONE_WITH_TOKEN;
        } else if (type == MstpFrameType.BACNET_DATA_EXPECTING_REPLY
                || type == MstpFrameType.TEST_REQUEST) {
            state = ManagerState.WAIT_FOR_REPLY;
        } else {
            // Only data and test frame types may be in the send queue; any other type stops the
            // cycle with an exception.
            throw new IllegalStateException("Cannot send frame of type " + type + " as data");
        }
        sendFrame(frameToSend);
        frameCount++;
    }

    /**
     * A timeout gives up the rest of this hold by setting frameCount to maxInfoFrames. Note that
     * this uses a strict greater-than, unlike the other silence checks.
     */
    private void waitForReply() {
        if (receivedValidFrame) {
            MstpFrame frame = receivedFrame;
            receivedValidFrame = false;
            receivedFrame = null;
            if (frame != null) {
                handleReplyFrame(frame);
            }
        }
        if (state != ManagerState.WAIT_FOR_REPLY) {
            return;
        }
        if (silenceMillis() > MstpConstants.REPLY_TIMEOUT_MILLIS) {
            log.debug("MS/TP manager {} reply timeout", thisStation());
            frameCount = maxInfoFrames;
            state = ManagerState.DONE_WITH_TOKEN;
        }
    }

    /**
     * Frames addressed here that are neither a data reply nor REPLY_POSTPONED leave the state
     * unchanged, so waiting continues until the timeout. Any frame to another station other than
     * data means another station holds the bus, so this station drops back to IDLE.
     */
    private void handleReplyFrame(MstpFrame frame) {
        MstpFrameType type = frame.frameType().orElse(null);
        if (frame.isForStation(thisStation())) {
            if (type == MstpFrameType.BACNET_DATA_NOT_EXPECTING_REPLY
                    || type == MstpFrameType.TEST_RESPONSE) {
                receivedDataNoReply(frame);
                state = ManagerState.DONE_WITH_TOKEN;
            } else if (type == MstpFrameType.REPLY_POSTPONED) {
                log.trace("MS/TP manager {} received reply postponed", thisStation());
                state = ManagerState.DONE_WITH_TOKEN;
            }
        } else {
            if (type == MstpFrameType.BACNET_DATA_NOT_EXPECTING_REPLY
                    || type == MstpFrameType.TEST_RESPONSE) {
                // Data addressed to another station is ignored; keep waiting for the reply.
            } else {
                log.debug("MS/TP manager {} received unexpected frame while waiting for reply", thisStation());
                state = ManagerState.IDLE;
            }
        }
    }

    /**
     * The branches are tested in order. Worked example with thisStation 5, nextStation 7 and not
     * sole: at tokenCount 48 the token passes and the count becomes 49. On the next hold,
     * adjacent(5) is 6, which differs from 7, so station 6 is polled. On the hold after that,
     * adjacent(6) equals 7, so pollStation resets to 5, the token passes and tokenCount restarts
     * at 1.
     */
    private void doneWithToken() {
        if (receivedValidFrame) {
            requeueReceivedFrame();
            state = ManagerState.IDLE;
            return;
        }
        if (frameCount < maxInfoFrames) {
            state = ManagerState.USE_TOKEN;
            return;
        }
        if (!soleManager && nextStation == thisStation()) {
            pollStation = adjacent(thisStation());
            log.trace("MS/TP manager {} next station unknown; polling {}", thisStation(), pollStation);
            sendFrame(new MstpFrame(MstpFrameType.POLL_FOR_MANAGER, pollStation, thisStation(), new byte[0]));
            retryCount = 0;
            state = ManagerState.POLL_FOR_MANAGER;
            return;
        }
        if (tokenCount < 49 && soleManager) {
            frameCount = 0;
            tokenCount++;
            state = ManagerState.USE_TOKEN;
            return;
        }
        // When the successor is the very next address there is no gap to poll, so the token passes
        // whatever tokenCount is.
        if ((tokenCount < 49 && !soleManager) || nextStation == adjacent(thisStation())) {
            tokenCount++;
            sendFrame(new MstpFrame(MstpFrameType.TOKEN, nextStation, thisStation(), new byte[0]));
            retryCount = 0;
            resetEventCount();
            state = ManagerState.PASS_TOKEN;
            return;
        }
        if (tokenCount >= 49 && adjacent(pollStation) != nextStation) {
            pollStation = adjacent(pollStation);
            sendFrame(new MstpFrame(MstpFrameType.POLL_FOR_MANAGER, pollStation, thisStation(), new byte[0]));
            retryCount = 0;
            state = ManagerState.POLL_FOR_MANAGER;
            return;
        }
        if (tokenCount >= 49 && adjacent(pollStation) == nextStation && !soleManager) {
            pollStation = thisStation();
            sendFrame(new MstpFrame(MstpFrameType.TOKEN, nextStation, thisStation(), new byte[0]));
            retryCount = 0;
            tokenCount = 1;
            resetEventCount();
            state = ManagerState.PASS_TOKEN;
            return;
        }
        // A sole manager that finished a poll round forgets its successor and starts a new round
        // after nextStation.
        if (tokenCount >= 49 && adjacent(pollStation) == nextStation && soleManager) {
            pollStation = adjacent(nextStation);
            sendFrame(new MstpFrame(MstpFrameType.POLL_FOR_MANAGER, pollStation, thisStation(), new byte[0]));
            nextStation = thisStation();
            retryCount = 0;
            tokenCount = 1;
            resetEventCount();
            state = ManagerState.POLL_FOR_MANAGER;
        }
    }

    /**
     * Octets heard within the usage timeout show that the successor took the token. Otherwise the
     * pass is repeated up to TOKEN_RETRY_COUNT times, after which the successor is dropped and
     * polling resumes at the address after it.
     */
    private void passToken() {
        if (receivedValidFrame) {
            requeueReceivedFrame();
            log.trace("MS/TP manager {} saw activity while passing token", thisStation());
            state = ManagerState.IDLE;
            return;
        }
        if (silenceMillis() < usageTimeoutMillis && eventCount() > MstpConstants.MIN_OCTETS_FOR_ACTIVITY) {
            log.trace("MS/TP manager {} saw token user", thisStation());
            state = ManagerState.IDLE;
            return;
        }
        if (silenceMillis() >= usageTimeoutMillis && retryCount < MstpConstants.TOKEN_RETRY_COUNT) {
            log.debug("MS/TP manager {} retrying token pass to {}", thisStation(), nextStation);
            retryCount++;
            sendFrame(new MstpFrame(MstpFrameType.TOKEN, nextStation, thisStation(), new byte[0]));
            resetEventCount();
            return;
        }
        if (silenceMillis() >= usageTimeoutMillis && retryCount >= MstpConstants.TOKEN_RETRY_COUNT) {
            pollStation = adjacent(nextStation);
            log.debug("MS/TP manager {} finding new successor; polling {}", thisStation(), pollStation);
            sendFrame(new MstpFrame(MstpFrameType.POLL_FOR_MANAGER, pollStation, thisStation(), new byte[0]));
            nextStation = thisStation();
            retryCount = 0;
            tokenCount = 0;
            resetEventCount();
            state = ManagerState.POLL_FOR_MANAGER;
        }
    }

    /**
     * Each station waits a slot after the no-token timeout that grows with its address, so lower
     * addresses try first. For station 3 the window runs from NO_TOKEN_TIMEOUT + 3 slots up to
     * NO_TOKEN_TIMEOUT + 4 slots. Any silence longer than maxManager + 1 slots past the timeout
     * also qualifies, in case the window was missed.
     */
    private void noToken() {
        if (receivedValidFrame) {
            requeueReceivedFrame();
            log.trace("MS/TP manager {} saw frame during no-token wait", thisStation());
            state = ManagerState.IDLE;
            return;
        }
        long silence = silenceMillis();
        int delay = MstpConstants.NO_TOKEN_TIMEOUT_MILLIS + MstpConstants.TOKEN_SLOT_MILLIS * thisStation();
        // The long-type 1L keeps the upper-bound product in long arithmetic.
        if ((silence >= delay && silence < delay + MstpConstants.TOKEN_SLOT_MILLIS)
                || silence > MstpConstants.NO_TOKEN_TIMEOUT_MILLIS
                        + MstpConstants.TOKEN_SLOT_MILLIS * (maxManager + 1L)) {
            pollStation = adjacent(thisStation());
            log.debug("MS/TP manager {} generating token; polling {}", thisStation(), pollStation);
            sendFrame(new MstpFrame(MstpFrameType.POLL_FOR_MANAGER, pollStation, thisStation(), new byte[0]));
            nextStation = thisStation();
            tokenCount = 0;
            retryCount = 0;
            resetEventCount();
            state = ManagerState.POLL_FOR_MANAGER;
        }
    }

    /**
     * A reply to the poll, addressed here, makes its sender the successor and passes the token to
     * it at once. Any other valid frame sends this station back to IDLE. Without a reply, each
     * usage timeout either passes the token to a known successor or polls the next address. When
     * the poll would reach thisStation again, this station declares itself sole manager.
     */
    private void pollForManager() {
        if (receivedValidFrame) {
            MstpFrame frame = receivedFrame;
            receivedValidFrame = false;
            receivedFrame = null;
            if (frame == null
                    || !frame.isForStation(thisStation())
                    || frame.frameType().orElse(null) != MstpFrameType.REPLY_TO_POLL_FOR_MANAGER) {
                log.trace("MS/TP manager {} received unexpected frame during PFM", thisStation());
                requeueReceivedFrame();
                state = ManagerState.IDLE;
                return;
            }
            receivedToken = true;
            soleManager = false;
            nextStation = frame.sourceAddress();
            log.debug("MS/TP manager {} found successor {}", thisStation(), nextStation);
            sendFrame(new MstpFrame(MstpFrameType.TOKEN, nextStation, thisStation(), new byte[0]));
            pollStation = thisStation();
            tokenCount = 0;
            retryCount = 0;
            resetEventCount();
            state = ManagerState.PASS_TOKEN;
            return;
        }
        // A sole manager does not move on to the next address; after each usage timeout it starts
        // a new token hold.
        if (soleManager && silenceMillis() >= usageTimeoutMillis) {
            frameCount = 0;
            state = ManagerState.USE_TOKEN;
            return;
        }
        if (soleManager) {
            return;
        }
        boolean timeout = silenceMillis() >= usageTimeoutMillis;
        if (nextStation != thisStation() && timeout) {
            sendFrame(new MstpFrame(MstpFrameType.TOKEN, nextStation, thisStation(), new byte[0]));
            retryCount = 0;
            resetEventCount();
            state = ManagerState.PASS_TOKEN;
        } else if (nextStation == thisStation()) {
            if (adjacent(pollStation) != thisStation() && timeout) {
                pollStation = adjacent(pollStation);
                sendFrame(new MstpFrame(MstpFrameType.POLL_FOR_MANAGER, pollStation, thisStation(), new byte[0]));
                retryCount = 0;
            } else if (adjacent(pollStation) == thisStation() && timeout) {
                log.debug("MS/TP manager {} declaring sole manager", thisStation());
                receivedToken = true;
                soleManager = true;
                frameCount = 0;
                state = ManagerState.USE_TOKEN;
            }
        }
    }

    /**
     * Runs under the same lock as submitReply, so a reply is either sent here or left queued,
     * never both. If no reply arrives by the deadline, REPLY_POSTPONED is sent to the requester
     * kept in receivedFrame.
     */
    private synchronized void answerDataRequest() {
        if (replyFrame != null) {
            sendFrame(replyFrame);
            replyFrame = null;
            receivedFrame = null;
            state = ManagerState.IDLE;
        } else if (System.nanoTime() >= replyDeadlineNanos) {
            if (receivedFrame != null) {
                sendFrame(new MstpFrame(MstpFrameType.REPLY_POSTPONED,
                        receivedFrame.sourceAddress(), thisStation(), new byte[0]));
            }
            receivedFrame = null;
            state = ManagerState.IDLE;
        }
    }

    private void receivedDataNoReply(MstpFrame frame) {
        MstpFrameHandler handler = frameHandler();
        if (handler != null) {
            handler.onDataNotExpectingReply(frame);
        } else {
            log.trace("MS/TP manager {} received data not expecting reply but no handler is registered",
                    thisStation());
        }
    }

    private void receivedDataNeedingReply(MstpFrame frame) {
        replyFrame = null;
        // The state is set before the handler runs, so a reply submitted from inside the handler
        // call still lands in the reply slot. Clearing replyFrame first drops any reply left over
        // from an earlier request.
        replyDeadlineNanos = System.nanoTime() + 250_000_000L;
        state = ManagerState.ANSWER_DATA_REQUEST;
        MstpFrameHandler handler = frameHandler();
        if (handler != null) {
            handler.onDataExpectingReply(frame);
        } else {
            log.trace("MS/TP manager {} received data needing reply but no handler is registered",
                    thisStation());
        }
    }

    private boolean isTokenOrReplyRequest(MstpFrameType type) {
        return type == MstpFrameType.TOKEN
                || type == MstpFrameType.TEST_REQUEST
                || type == MstpFrameType.BACNET_DATA_EXPECTING_REPLY;
    }

    /**
     * Returns the next address in the ring. With maxManager 127, adjacent(127) is 128 % 128, which
     * is 0. With maxManager 10, adjacent(10) is 0. The 0xFF mask keeps the sum within one octet
     * before the modulo, so adjacent(255) is 0.
     */
    private int adjacent(int station) {
        return ((station + 1) & 0xFF) % (maxManager + 1);
    }
}
