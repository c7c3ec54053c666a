package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.transport.sc.websocket.ScWebSocket;
import io.raldenia.edge.bacnet.transport.sc.websocket.ScWebSocketListener;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One BACnet/SC node-to-node connection.
 *
 * It rides a single {@link ScWebSocket}, runs the Connect-Request/Accept handshake, and then carries ENCAPSULATED-NPDU
 * traffic with keep-alive Heartbeats and an orderly Disconnect.
 *
 * Both ends use the same class — the initiator sends the Connect-Request, the acceptor waits for it and answers with
 * Connect-Accept.
 */
public final class ScConnection {

  private static final Logger log = LoggerFactory.getLogger(ScConnection.class);

  /**
   * This id is shared across all connections and is used only to tell them apart in log lines.
   */
  private static final AtomicInteger ID_GENERATOR = new AtomicInteger(1);

  /** Max-BVLC-Length / Max-NPDU-Length assumed for the peer until the handshake reports its own. */
  private static final int DEFAULT_MAX_BVLC_LENGTH = 1_600;
  private static final int DEFAULT_MAX_NPDU_LENGTH = 1_497;

  /** BVLC-Result error class and error codes. */
  private static final int ERROR_CLASS_COMMUNICATION = 7;
  /**
   * These codes are paired with ERROR_CLASS_COMMUNICATION in every NAK built by sendNak.
   */
  private static final int ERROR_CODE_HEADER_ENCODING_ERROR = 145;
  private static final int ERROR_CODE_HEADER_NOT_UNDERSTOOD = 146;
  private static final int ERROR_CODE_INVALID_MESSAGE_IN_THIS_STATE = 1058;

  /** Default wait for a Disconnect-ACK. */
  private static final long DEFAULT_DISCONNECT_WAIT_MILLIS = 2_000L;

  private final int id;
  private final ScVmac localVmac;
  private final UUID localUuid;
  private final int maxBvlcLength;
  private final int maxNpduLength;
  private final boolean initiated;
  /**
   * The first message-id is random within 0 to 65535.
   */
  private final AtomicInteger messageId = new AtomicInteger(ThreadLocalRandom.current().nextInt(0x10000));

  private final CompletableFuture<ScConnection> connected = new CompletableFuture<>();
  private final List<Runnable> closeListeners = new CopyOnWriteArrayList<>();

  private volatile ScWebSocket socket;
  private volatile State state = State.IDLE;

  // learned from the peer in the handshake
  private volatile ScVmac peerVmac;
  private volatile UUID peerUuid;
  private volatile ConnectRequestValidator connectValidator;
  /** What the peer can receive; larger messages are dropped at send. */
  private volatile int peerMaxBvlc = DEFAULT_MAX_BVLC_LENGTH;
  /**
   * The defaults only govern what goes out during the handshake, such as a NAK sent while awaiting
   * a Connect-Request. sendNpdu, relay and forward require CONNECTED, so they always use the
   * peer's advertised values.
   */
  private volatile int peerMaxNpdu = DEFAULT_MAX_NPDU_LENGTH;

  private volatile NpduListener npduListener;
  private volatile Consumer<ScMessage> messageRouter;
  private volatile ControlMessageListener controlListener;

  // keep-alive
  private volatile Instant lastActivity = Instant.now();
  /** When the handshake completed; stable, whereas {@link #lastActivity} advances with every message. */
  private volatile Instant connectedAt;
  private volatile Instant lastHeartbeatSent = Instant.now();
  /**
   * -1 means no request is outstanding. It can never equal a real id, because nextMessageId only
   * yields 0 to 65535.
   */
  private volatile int expectedHeartbeatMessageId = -1;
  private volatile int expectedDisconnectMessageId = -1;
  private volatile Instant disconnectSentAt;
  private volatile long heartbeatIntervalMillis;
  private volatile long heartbeatTimeoutMillis;
  private volatile long disconnectWaitTimeoutMillis = DEFAULT_DISCONNECT_WAIT_MILLIS;

  private final AtomicBoolean closed = new AtomicBoolean();

  /**
   * @param localVmac this node's VMAC.
   * @param localUuid this node's Device-UUID.
   * @param maxBvlcLength advertised Max-BVLC-Length.
   * @param maxNpduLength advertised Max-NPDU-Length.
   * @param initiated {@code true} if this node opened the WebSocket and must send the Connect-Request.
   */
  public ScConnection(
      final ScVmac localVmac,
      final UUID localUuid,
      final int maxBvlcLength,
      final int maxNpduLength,
      final boolean initiated) {
    this.id = ID_GENERATOR.getAndIncrement();
    this.localVmac = Objects.requireNonNull(localVmac, "localVmac cannot be null");
    this.localUuid = Objects.requireNonNull(localUuid, "localUuid cannot be null");
    this.maxBvlcLength = maxBvlcLength;
    this.maxNpduLength = maxNpduLength;
    this.initiated = initiated;
  }

  /**
   * Attaches to a {@link ScWebSocket} and starts the handshake. For an acceptor whose socket is already open this
   * advances straight to waiting for the Connect-Request; for an initiator it sends the Connect-Request once open.
   *
   * @return a future that completes once the connection reaches the Connected state.
   */
  public CompletableFuture<ScConnection> bind(final ScWebSocket socket) {
    if (this.socket != null) {
      throw new IllegalStateException("Connection already bound to a socket");
    }
    this.socket = Objects.requireNonNull(socket, "socket cannot be null");
    // The socket is already open, so the open step is run directly here. For an initiator this
    // sends the Connect-Request immediately.
    if (socket.isConnected()) {
      log.debug("SC connection {} bound to already-open socket", id);
      onSocketOpen();
      socket.setListener(new SocketListener());
    } else if (initiated) {
      log.debug("SC connection {} awaiting WebSocket open before Connect-Request", id);
      setState(State.AWAITING_WEBSOCKET, "awaiting WebSocket handshake");
      socket.setListener(new SocketListener());
      socket.connect();
    } else {
      // An acceptor never calls connect(), so it can only work with a socket that is already open.
      throw new IllegalStateException("Acceptor connection bound to a socket that is not yet open");
    }
    // Return a defensive copy so a caller cannot complete() or obtrude the shared handshake future.
    return connected.thenApply(connection -> connection);
  }

  /**
   * Sends an unencoded NPDU to {@code destination}, wrapping it in BVLC-SC and dropping it with a warning if the
   * connection is not up or the peer's buffers cannot hold it.
   */
  public void sendNpdu(final Address destination, final byte[] npduBytes) {
    Objects.requireNonNull(destination, "destination cannot be null");
    if (state != State.CONNECTED) {
      log.warn("SC connection {} dropping NPDU; not connected", id);
      return;
    }
    // This compares the NPDU size against the peer's Max-NPDU-Length.
    if (npduBytes.length > peerMaxNpdu) {
      log.warn(
          "SC connection {} dropping NPDU of {} bytes; exceeds peer's Max-NPDU-Length {}",
          id,
          npduBytes.length,
          peerMaxNpdu);
      return;
    }
    final var destVmac = vmacFrom(destination);
    final var message = new ScMessage(
        ScFunction.ENCAPSULATED_NPDU, nextMessageId(), localVmac, destVmac, npduBytes);
    socket.send(message.toByteArray());
  }

  /** Registers the listener that receives NPDUs delivered up from this connection. */
  public void setNpduListener(final NpduListener listener) {
    this.npduListener = listener;
  }

  /**
   * Sets the policy consulted for every inbound Connect-Request before replying. A non-zero return refuses the request
   * with a BVLC-Result NAK carrying that error code instead of a Connect-Accept. Unset, every Connect-Request is
   * accepted.
   */
  public void setConnectValidator(final ConnectRequestValidator validator) {
    this.connectValidator = validator;
  }

  /**
   * Diverts inbound ENCAPSULATED-NPDU messages to {@code messageRouter} instead of delivering them to the local
   * {@link #setNpduListener listener}.
   */
  public void setMessageRouter(final Consumer<ScMessage> messageRouter) {
    this.messageRouter = messageRouter;
  }

  /**
   * Sends an ENCAPSULATED-NPDU over this connection on behalf of {@code source} to {@code destination}, keeping the
   * given source VMAC rather than this node's own.
   */
  public void relay(final ScVmac source, final ScVmac destination, final byte[] npduBytes) {
    Objects.requireNonNull(source, "source cannot be null");
    Objects.requireNonNull(destination, "destination cannot be null");
    Objects.requireNonNull(npduBytes, "npduBytes cannot be null");
    if (state != State.CONNECTED) {
      log.warn("SC connection {} dropping relay; not connected", id);
      return;
    }
    if (npduBytes.length > peerMaxNpdu) {
      log.warn(
          "SC connection {} dropping relay of {} bytes; exceeds peer's Max-NPDU-Length {}",
          id,
          npduBytes.length,
          peerMaxNpdu);
      return;
    }
    final var message = new ScMessage(ScFunction.ENCAPSULATED_NPDU, nextMessageId(), source, destination, npduBytes);
    socket.send(message.toByteArray());
  }

  /**
   * Forwards an already-built {@link ScMessage} out this connection unchanged, dropping it if it exceeds the peer's
   * Max-BVLC-Length.
   */
  public void forward(final ScMessage message) {
    Objects.requireNonNull(message, "message cannot be null");
    if (state != State.CONNECTED) {
      log.warn("SC connection {} dropping forwarded message; not connected", id);
      return;
    }
    final var wire = message.toByteArray();
    // The message already carries its BVLC header, so the whole encoded frame is measured against
    // Max-BVLC-Length.
    if (wire.length > peerMaxBvlc) {
      log.warn(
          "SC connection {} dropping forwarded {} of {} bytes; exceeds peer's Max-BVLC-Length {}",
          id,
          message.function(),
          wire.length,
          peerMaxBvlc);
      return;
    }
    socket.send(wire);
  }

  /** Sends a BVLC-Result ACK or NAK to the peer. */
  public void sendBvlcResult(final ScPayloadBvlcResult result) {
    Objects.requireNonNull(result, "result");
    // A BVLC-Result carries no originating or destination VMAC.
    sendMessage(new ScMessage(ScFunction.BVLC_RESULT, nextMessageId(), null, null, result.toByteArray()));
  }

  /** Registers the listener for control messages such as BVLC-Result and Advertisement. */
  public void setControlMessageListener(final ControlMessageListener listener) {
    this.controlListener = listener;
  }

  /** Sends a control message and returns its message-id so a reply can be matched to it. */
  public int sendControlMessage(final ScFunction function, final ScVmac destination, final byte[] payload) {
    final var message = new ScMessage(function, nextMessageId(), localVmac, destination,
        payload == null ? new byte[0] : payload);
    sendMessage(message);
    return message.messageId();
  }

  /** Sends a reply to a received request, echoing {@code messageId}. */
  public void sendControlMessage(final ScFunction function, final ScVmac destination, final byte[] payload,
      final int messageId) {
    sendMessage(new ScMessage(function, messageId, localVmac, destination,
        payload == null ? new byte[0] : payload));
  }

  /**
   * Sets the keep-alive: a Heartbeat-Request goes out every {@code intervalMillis}, and the connection is closed if
   * nothing arrives within {@code timeoutMillis}. Zero disables either.
   */
  public void setHeartbeatPolicy(final long intervalMillis, final long timeoutMillis) {
    // Negative values are clamped to 0, which disables that part of the keep-alive.
    this.heartbeatIntervalMillis = Math.max(0L, intervalMillis);
    this.heartbeatTimeoutMillis = Math.max(0L, timeoutMillis);
  }

  /** Bounds how long the connection waits for a Disconnect-ACK before closing anyway. */
  public void setDisconnectWaitTimeout(final long millis) {
    // Negative values are clamped to 0.
    this.disconnectWaitTimeoutMillis = Math.max(0L, millis);
  }

  /**
   * Runs keep-alive maintenance: sends a Heartbeat-Request once the heartbeat interval has elapsed since the last one,
   * closes the connection if the idle timeout has been exceeded, and gives up a pending Disconnect whose ACK has not
   * arrived in time. Meant to be called periodically so it runs even while the connection is otherwise idle.
   */
  public void checkHeartbeat(final Instant now) {
    Objects.requireNonNull(now, "now cannot be null");
    final var current = state;
    if (current == State.DISCONNECTING) {
      // If disconnectSentAt is still null, the connection waits indefinitely here. With a zero
      // wait, it gives up at the first check strictly after the send.
      if (disconnectSentAt != null && now.isAfter(disconnectSentAt.plusMillis(disconnectWaitTimeoutMillis))) {
        log.warn("SC connection {} gave up waiting for Disconnect-ACK; closing", id);
        close();
      }
      return;
    }
    if (current != State.CONNECTED) {
      return;
    }
    // The idle check runs before the heartbeat, so an expired connection is closed rather than
    // sent another request. The check is strict: with a 60000 ms timeout and the last message at
    // t=0, a check at t=60000 keeps the connection and one at t=60001 closes it.
    if (heartbeatTimeoutMillis > 0
        && now.isAfter(lastActivity.plusMillis(heartbeatTimeoutMillis))) {
      log.warn("SC connection {} idle heartbeat timeout ({} ms); closing", id, heartbeatTimeoutMillis);
      close();
      return;
    }
    // Only inbound messages advance lastActivity, so outbound Heartbeats never hold the connection
    // open themselves. lastHeartbeatSent starts at construction time, so the first request can
    // follow the handshake sooner than one full interval.
    if (heartbeatIntervalMillis > 0
        && now.isAfter(lastHeartbeatSent.plusMillis(heartbeatIntervalMillis))) {
      final var request = new ScMessage(ScFunction.HEARTBEAT_REQUEST, nextMessageId());
      // Each new request overwrites the expected id. An unanswered earlier request is not tracked;
      // only the idle timeout closes a silent peer.
      expectedHeartbeatMessageId = request.messageId();
      sendMessage(request);
      lastHeartbeatSent = now;
    }
  }

  /**
   * Initiates a graceful Disconnect — a Disconnect-Request, awaiting the ACK before the socket is closed — or closes
   * immediately if the connection is not Connected.
   */
  public void disconnect() {
    if (state == State.CONNECTED) {
      final var request = new ScMessage(ScFunction.DISCONNECT_REQUEST, nextMessageId());
      // The id and timestamp are written before the state becomes DISCONNECTING, so a
      // checkHeartbeat that sees DISCONNECTING also sees when the request went out. The state
      // changes before sending, so a fast ACK is routed to handleDisconnectingMessage.
      expectedDisconnectMessageId = request.messageId();
      disconnectSentAt = Instant.now();
      setState(State.DISCONNECTING, "local disconnect");
      sendMessage(request);
    } else {
      close();
    }
  }

  /** The peer's remote socket address, or empty before a socket is bound or when it is unknown. */
  public Optional<InetSocketAddress> remoteAddress() {
    final var current = this.socket;
    return current == null ? Optional.empty() : current.remoteAddress();
  }

  /** When this connection completed its Connect handshake, or {@code null} before then. */
  public Instant connectedAt() {
    return connectedAt;
  }

  /**
   * The peer's VMAC, learned in the handshake.
   *
   * @return the peer's VMAC, or {@code null} before the handshake completes.
   */
  public ScVmac peerVmac() {
    return peerVmac;
  }

  /**
   * The peer's Device-UUID, learned in the handshake.
   *
   * @return the peer's UUID, or {@code null} before the handshake completes.
   */
  public UUID peerUuid() {
    return peerUuid;
  }

  /** Whether this node opened the WebSocket and sent the Connect-Request. */
  public boolean isInitiator() {
    return initiated;
  }

  /** Hex serial of the peer's leaf certificate, or {@code null} when no certificate is available. */
  public String peerCertificateSerial() {
    final var cert = peerCertificate();
    // This is hex with no leading zeros or padding; for example, serial 255 becomes "ff".
    return cert == null ? null : cert.getSerialNumber().toString(16);
  }

  /**
   * The peer's leaf certificate, or {@code null} before a socket is bound / when none was presented. Reads the live
   * {@link SSLSession} and swallows lookup errors so a certificate lookup never throws.
   */
  public X509Certificate peerCertificate() {
    final var current = this.socket;
    if (current == null) {
      return null;
    }
    try {
      return current.sslSession().map(ScConnection::leafCertificate).orElse(null);
    } catch (final RuntimeException e) {
      return null;
    }
  }

  private static X509Certificate leafCertificate(final SSLSession session) {
    try {
      final Certificate[] chain = session.getPeerCertificates();
      // In JSSE the peer's own certificate comes first in the chain.
      return chain.length == 0 ? null : (X509Certificate) chain[0];
    } catch (final SSLPeerUnverifiedException e) {
      return null;
    }
  }

  /**
   * Whether the handshake has completed and the connection is carrying traffic.
   *
   * @return {@code true} while Connected.
   */
  public boolean isConnected() {
    return state == State.CONNECTED;
  }

  /**
   * When this connection last received a message, for idle-timeout detection.
   *
   * @return the timestamp of the most recent inbound activity.
   */
  public Instant lastActivity() {
    return lastActivity;
  }

  /** Registers a callback run when this connection closes. */
  public void addCloseListener(final Runnable closeListener) {
    closeListeners.add(Objects.requireNonNull(closeListener, "closeListener cannot be null"));
  }

  /** Closes the underlying socket once and notifies the close listeners. */
  public void close() {
    // The flag makes close run exactly once. This also covers re-entry: socket.close() can fire
    // the listener's onClose, which calls close() again and returns here.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    if (socket != null) {
      socket.close();
    }
    // The state becomes IDLE only after the socket is closed. From then on sendMessage drops all
    // outbound traffic and checkHeartbeat does nothing.
    setState(State.IDLE, "closed");
    notifyCloseListeners();
  }

  private void notifyCloseListeners() {
    for (final var listener : closeListeners) {
      try {
        // A failing listener does not stop the rest from running.
        listener.run();
      } catch (final Exception e) {
        log.warn("SC connection {} close listener failed", id, e);
      }
    }
    // Clearing the list means each listener runs at most once.
    closeListeners.clear();
  }

  private void onSocketOpen() {
    // Repeated open callbacks, or an open after the handshake has advanced, are ignored.
    if (state != State.IDLE && state != State.AWAITING_WEBSOCKET) {
      return;
    }
    if (initiated) {
      setState(State.AWAITING_ACCEPT, "WebSocket open");
      sendConnectRequest();
    } else {
      setState(State.AWAITING_REQUEST, "WebSocket accepted");
    }
  }

  private void handleMessage(final byte[] data) {
    final ScMessage message;
    try {
      message = ScMessage.decode(data);
    } catch (final Exception e) {
      log.warn("SC connection {} discarding malformed BVLC-SC message", id, e);
      return; // A malformed frame is dropped without closing the connection.
    }
    // Any frame that decodes counts as activity, including one rejected just below for a
    // must-understand option. Malformed frames do not count.
    lastActivity = Instant.now();
    log.debug("SC connection {} received {} in state {}", id, message.standardFunction().map(ScFunction::label).orElse("?"), state);

    // This check runs before any state-specific handling, so it applies during the handshake as
    // well as when connected.
    if (rejectsForMustUnderstand(message)) {
      return;
    }

    try {
      switch (state) {
        case AWAITING_REQUEST -> handleConnectRequest(message);
        case AWAITING_ACCEPT -> handleConnectAccept(message);
        case CONNECTED -> handleConnectedMessage(message);
        case DISCONNECTING -> handleDisconnectingMessage(message);
        default -> log.warn("SC connection {} ignoring message in state {}", id, state);
      }
    } catch (final RuntimeException e) {
      // A failure handling one message must not take down the connection.
      log.error("SC connection {} failed to handle BVLC-SC message in state {}", id, state, e);
    }
  }

  /**
   * Rejects a message carrying a must-understand destination option before it is processed, answering a unicast
   * message with a BVLC-Result NAK rather than acting on a header the node cannot honor.
   */
  private boolean rejectsForMustUnderstand(final ScMessage message) {
    for (final var option : message.destOptions()) {
      // The first must-understand option decides the outcome. A broadcast is dropped without a
      // NAK, but it is still reported as rejected.
      if (option.mustUnderstand()) {
        log.warn("SC connection {} rejecting message with must-understand destination option {}", id, option);
        if (message.isUnicast()) {
          sendNak(message.function(), option.type(), ERROR_CODE_HEADER_NOT_UNDERSTOOD,
              "must-understand destination option not understood");
        }
        return true;
      }
    }
    return false;
  }

  private void handleConnectRequest(final ScMessage message) {
    if (message.function() != ScFunction.CONNECT_REQUEST.id()) {
      log.warn("SC connection {} expected Connect-Request, got {}", id, message.function());
      // The connection is closed after the NAK, so an acceptor never waits for a second attempt.
      sendNak(message.function(), 0, ERROR_CODE_INVALID_MESSAGE_IN_THIS_STATE, "expected Connect-Request");
      close();
      return;
    }
    final var request = new ScPayloadConnectRequest(DecodeBuffer.wrap(message.payload()));
    final var validator = this.connectValidator;
    if (validator != null) {
      final var errorCode = validator.validate(request);
      if (errorCode != 0) {
        log.warn("SC connection {} refusing Connect-Request from {}: error code {}", id, request.vmac(), errorCode);
        // The NAK must go out before the state becomes IDLE, because sendMessage drops everything
        // in IDLE. The validator runs before any peer field is stored, so a refused peer leaves
        // peerVmac and peerUuid null.
        sendNak(ScFunction.CONNECT_REQUEST.id(), 0, errorCode, "Connect-Request refused");
        setState(State.IDLE, "Connect-Request refused");
        close();
        return;
      }
    }
    peerVmac = request.vmac();
    peerUuid = request.uuid();
    peerMaxBvlc = request.maxBvlcLength();
    peerMaxNpdu = request.maxNpduLength();
    // The Accept is written straight to the socket before the state flips and the future
    // completes. Dependents already attached to the future run synchronously in complete(), so
    // anything they send follows the Accept on the wire.
    sendConnectAccept();
    setState(State.CONNECTED, "Connect-Request accepted");
    connectedAt = Instant.now();
    connected.complete(this);
  }

  private void handleConnectAccept(final ScMessage message) {
    if (message.function() == ScFunction.BVLC_RESULT.id()) {
      final var result = new ScPayloadBvlcResult(DecodeBuffer.wrap(message.payload()));
      // An ACK leaves the state at AWAITING_ACCEPT, so the Connect-Accept can still arrive
      // afterwards.
      if (!result.isNak()) {
        // An ACK is not a rejection.
        log.warn("SC connection {} discarding BVLC-Result ACK while awaiting Connect-Accept", id);
        return;
      }
      log.warn("SC connection {} Connect-Request rejected: {}", id, result);
      setState(State.IDLE, "Connect-Request rejected");
      // Failed before close(), whose callback would otherwise fail it with a plain closed error.
      connected.completeExceptionally(
          new ScConnectRejectedException(result.errorClass(), result.errorCode(), result.errorDetails()));
      close();
      return;
    }
    if (message.function() == ScFunction.DISCONNECT_REQUEST.id()) {
      // The peer gave up before the Connect-Accept reached us; acknowledge the Disconnect and close.
      log.warn("SC connection {} Disconnect-Request while awaiting Connect-Accept; closing", id);
      // The ACK has to be sent while the state is still AWAITING_ACCEPT. Once setState(IDLE) runs,
      // sendMessage drops it.
      sendDisconnectAck(message.messageId());
      setState(State.IDLE, "Disconnect-Request in AWAITING_ACCEPT");
      close();
      return;
    }
    // Unlike the acceptor side, the initiator ignores an unexpected message here without a NAK and
    // stays open.
    if (message.function() != ScFunction.CONNECT_ACCEPT.id()) {
      log.warn("SC connection {} discarding unexpected {} while awaiting Connect-Accept", id, message.function());
      return;
    }
    final var accept = new ScPayloadConnectAccept(DecodeBuffer.wrap(message.payload()));
    peerVmac = accept.vmac();
    peerUuid = accept.uuid();
    peerMaxBvlc = accept.maxBvlcLength();
    peerMaxNpdu = accept.maxNpduLength();
    setState(State.CONNECTED, "Connect-Accept received");
    connectedAt = Instant.now();
    connected.complete(this);
  }

  private void handleConnectedMessage(final ScMessage message) {
    // A vendor-defined function falls outside the standard BVLC set; hand it to whatever listens for control
    // messages rather than dropping it.
    final var function = message.standardFunction();
    if (function.isEmpty()) {
      log.warn("SC connection {} ignoring proprietary function {}", id, message.function());
      dispatchToControlListener(message);
      return;
    }
    switch (function.get()) {
      case ENCAPSULATED_NPDU -> deliverOrRelay(message);
      case HEARTBEAT_REQUEST -> sendHeartbeatAck(message.messageId());
      case HEARTBEAT_ACK -> {
        // An ACK clears the outstanding Heartbeat-Request only if its id matches.
        if (message.messageId() != expectedHeartbeatMessageId) {
          log.warn(
              "SC connection {} Heartbeat-ACK id {} does not match outstanding Heartbeat-Request {}",
              id, message.messageId(), expectedHeartbeatMessageId);
        } else {
          expectedHeartbeatMessageId = -1;
        }
      }
      case DISCONNECT_REQUEST -> {
        // Acknowledge before close(), because close() sets IDLE and closes the socket, after which
        // the ACK would be dropped.
        sendDisconnectAck(message.messageId());
        log.info("SC connection {} received Disconnect-Request; closing", id);
        close();
      }
      case DISCONNECT_ACK -> {
        // We did not request this disconnect; NAK it and close.
        log.warn("SC connection {} unexpected Disconnect-ACK while CONNECTED; closing", id);
        // The NAK precedes close() for the same reason: sendMessage drops everything once the
        // state is IDLE.
        sendNak(message.function(), 0, ERROR_CODE_INVALID_MESSAGE_IN_THIS_STATE, "unexpected Disconnect-ACK");
        close();
      }
      // Control messages go to the control listener.
      case BVLC_RESULT, ADDRESS_RESOLUTION, ADDRESS_RESOLUTION_ACK, ADVERTISEMENT,
          ADVERTISEMENT_SOLICITATION, PROPRIETARY_MESSAGE -> dispatchToControlListener(message);
      default -> log.debug("SC connection {} ignoring {} in connected state", id, function.get().label());
    }
  }

  private void handleDisconnectingMessage(final ScMessage message) {
    // Only the ACK (or a NAK of our request) should arrive here; data traffic is ignored but not fatal.
    final var function = message.standardFunction();
    // Proprietary functions are dropped silently while disconnecting.
    if (function.isEmpty()) {
      return;
    }
    switch (function.get()) {
      case DISCONNECT_ACK -> {
        // A mismatched id is logged, but the connection still closes.
        if (message.messageId() != expectedDisconnectMessageId) {
          log.warn(
              "SC connection {} Disconnect-ACK id {} does not match Disconnect-Request {}",
              id, message.messageId(), expectedDisconnectMessageId);
        }
        setState(State.IDLE, "Disconnect-ACK received");
        close();
      }
      case BVLC_RESULT -> {
        final var result = new ScPayloadBvlcResult(DecodeBuffer.wrap(message.payload()));
        if (result.isNak() && result.forFunction() == ScFunction.DISCONNECT_REQUEST.id()) {
          // A NAKed Disconnect-Request will never be ACKed; close rather than wait out the timeout.
          log.info("SC connection {} Disconnect-Request NAKed; closing", id);
          setState(State.IDLE, "Disconnect-Request NAKed");
          close();
        } else {
          // Any other BVLC-Result still goes to the control listener.
          dispatchToControlListener(message);
        }
      }
      default -> {} // ignore, e.g. a Heartbeat racing the disconnect
    }
  }

  /** Hands a control message to the registered listener, or drops it if none is listening. */
  private void dispatchToControlListener(final ScMessage message) {
    final var listener = this.controlListener;
    if (listener != null) {
      listener.onControlMessage(this, message);
    } else {
      log.debug("SC connection {} ignoring control message {}", id, message.function());
    }
  }

  /** Passes the NPDU to the {@linkplain #setMessageRouter message router} if set, else delivers it locally. */
  private void deliverOrRelay(final ScMessage message) {
    // The router receives the whole message with its VMACs, and the local listener then sees
    // nothing.
    if (messageRouter != null) {
      messageRouter.accept(message);
    } else {
      deliverNpdu(message);
    }
  }

  private void deliverNpdu(final ScMessage message) {
    final var listener = this.npduListener;
    if (listener == null) {
      return;
    }
    // A message without an originating VMAC is taken to come from the directly connected peer. If
    // neither is known, the NPDU is dropped.
    final var source = message.originating().orElse(peerVmac);
    if (source == null) {
      log.warn("SC connection {} cannot deliver NPDU without source VMAC", id);
      return;
    }
    final var sourceAddress = new Address(0, new OctetString(source.toBytes()));
    listener.onNpduReceived(sourceAddress, message.payload());
  }

  private void sendConnectRequest() {
    final var payload = new ScPayloadConnectRequest(localVmac, localUuid, maxBvlcLength, maxNpduLength);
    final var message = new ScMessage(ScFunction.CONNECT_REQUEST, nextMessageId(), null, null, payload.toByteArray());
    socket.send(message.toByteArray());
  }

  private void sendConnectAccept() {
    final var payload = new ScPayloadConnectAccept(localVmac, localUuid, maxBvlcLength, maxNpduLength);
    final var message = new ScMessage(ScFunction.CONNECT_ACCEPT, nextMessageId(), null, null, payload.toByteArray());
    socket.send(message.toByteArray());
  }

  private void sendHeartbeatAck(final int idToAck) {
    sendMessage(new ScMessage(ScFunction.HEARTBEAT_ACK, idToAck));
  }

  private void sendDisconnectAck(final int idToAck) {
    sendMessage(new ScMessage(ScFunction.DISCONNECT_ACK, idToAck));
  }

  private void sendNak(final int forFunction, final int errorHeaderMarker, final int errorCode, final String details) {
    final var nak =
        new ScPayloadBvlcResult(forFunction, errorHeaderMarker, ERROR_CLASS_COMMUNICATION, errorCode, details);
    sendMessage(new ScMessage(ScFunction.BVLC_RESULT, nextMessageId(), null, null, nak.toByteArray()));
  }

  private void sendMessage(final ScMessage message) {
    final var current = this.socket;
    // The intermediate states may send; only a missing or closed socket, or the IDLE state, drops
    // the message.
    if (current == null || !current.isConnected() || state == State.IDLE) {
      log.debug("SC connection {} dropping outbound {} in state {}", id, message.function(), state);
      return;
    }
    // Never send a message the peer cannot buffer; the connection otherwise stays up.
    final var wire = message.toByteArray();
    // A frame that is too large is dropped, and the connection stays up.
    if (wire.length > peerMaxBvlc) {
      log.warn(
          "SC connection {} dropping {} of {} bytes; exceeds peer's Max-BVLC-Length {}",
          id,
          message.function(),
          wire.length,
          peerMaxBvlc);
      return;
    }
    try {
      current.send(wire);
    } catch (final RuntimeException e) {
      // The socket can die between the isConnected() check and here.
      log.debug("SC connection {} send of {} failed; socket likely closing", id, message.function(), e);
    }
  }

  private int nextMessageId() {
    // The counter is masked to the 16-bit message-id range, so ids wrap without going negative.
    // For example, 65535 is followed by 0, and the jump from Integer.MAX_VALUE to MIN_VALUE also
    // continues at 0, because 0x7FFFFFFF & 0xFFFF is 0xFFFF and 0x80000000 & 0xFFFF is 0.
    return messageId.getAndIncrement() & 0xFFFF;
  }

  /**
   * Maps a BACnet address to the SC VMAC it names: an empty MAC or the broadcast VMAC means broadcast, anything else
   * is taken as the destination VMAC.
   */
  private ScVmac vmacFrom(final Address destination) {
    final var mac = destination.macAddress().bytes();
    // The broadcast test is only applied to 6-byte MACs. Any other non-empty MAC is passed
    // unchanged to the ScVmac constructor.
    if (mac.length == 0 || (mac.length == ScVmac.VMAC_LENGTH && new ScVmac(mac).isBroadcast())) {
      return ScVmac.BROADCAST;
    }
    return new ScVmac(mac);
  }

  private void setState(final State newState, final String reason) {
    log.debug("SC connection {} state {} -> {} ({})", id, state, newState, reason);
    state = newState;
  }

  /**
   * Listens for an SC data link layer to deliver an NPDU received on a node-to-node connection.
   */
  @FunctionalInterface
  public interface NpduListener {

    void onNpduReceived(Address source, byte[] npdu);
  }

  /**
   * Receives the control messages an SC connection hands up rather than handling itself, such as BVLC-Result and
   * Advertisement.
   */
  @FunctionalInterface
  public interface ControlMessageListener {

    void onControlMessage(ScConnection connection, ScMessage message);
  }

  /**
   * Decides whether to accept an inbound Connect-Request, by inspecting the peer's VMAC, Device-UUID and advertised
   * Max-BVLC/NPDU. Returns 0 to accept, or an error code to refuse it with a BVLC-Result NAK.
   */
  @FunctionalInterface
  public interface ConnectRequestValidator {

    int validate(ScPayloadConnectRequest request);
  }

  private enum State {
    IDLE,
    AWAITING_WEBSOCKET,
    AWAITING_REQUEST,
    AWAITING_ACCEPT,
    CONNECTED,
    DISCONNECTING
  }

  /** Bridges {@link ScWebSocket} callbacks into state-machine calls. */
  private final class SocketListener implements ScWebSocketListener {

    @Override
    public void onOpen() {
      onSocketOpen();
    }

    @Override
    public void onMessage(final byte[] data) {
      handleMessage(data);
    }

    @Override
    public void onClose(final int code, final String reason, final boolean remote) {
      // Closing first sets IDLE. The future is failed only if the handshake never finished; a
      // completed connection is left as it is.
      ScConnection.this.close();
      if (!connected.isDone()) {
        connected.completeExceptionally(new IllegalStateException("WebSocket closed: " + reason));
      }
    }

    @Override
    public void onError(final Throwable error) {
      // An error alone does not close the connection; only onClose does.
      log.warn("SC connection {} WebSocket error", id, error);
      if (!connected.isDone()) {
        connected.completeExceptionally(error);
      }
    }
  }
}
