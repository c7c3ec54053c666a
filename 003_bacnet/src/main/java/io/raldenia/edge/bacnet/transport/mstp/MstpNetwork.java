/*
 * Adapts an MS/TP node to the BACnet Network interface. Outgoing APDUs are wrapped in a local NPDU
 * and a one-octet-MAC frame; whether the APDU is a confirmed request decides both the frame type
 * and which node queue receives it. Incoming data frames arrive through the MstpFrameHandler
 * callbacks, are decoded as NPDUs and passed to the network listener if one is set, otherwise to
 * the APDU listener. The Builder chooses the serial port and whether the node is a manager or a
 * subordinate.
 */
package io.raldenia.edge.bacnet.transport.mstp;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ApduCodec;
import io.raldenia.edge.bacnet.apdu.PduType;
import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.npdu.Npdu;
import io.raldenia.edge.bacnet.transport.ApduListener;
import io.raldenia.edge.bacnet.transport.Network;
import io.raldenia.edge.bacnet.transport.NetworkListener;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link io.raldenia.edge.bacnet.transport.Network} implementation backed by an
 * MS/TP node, which is either a manager node or a subordinate node.
 */
public final class MstpNetwork implements Network, MstpFrameHandler {

    private static final Logger log = LoggerFactory.getLogger(MstpNetwork.class);

    private final MstpNode node;
    private final int networkNumber;
    /**
     * Built once from the network number and the station cast to one octet: station 5 on network
     * 2001 becomes network 2001 with MAC 0x05.
     */
    private final Address localAddress;

    /**
     * Volatile because listeners may be set from another thread while the node invokes deliverApdu
     * through its handler callbacks.
     */
    private volatile ApduListener apduListener;
    private volatile NetworkListener networkListener;

    private MstpNetwork(final MstpNode node, final int networkNumber) {
        this.node = node;
        this.networkNumber = networkNumber;
        this.localAddress = new Address(networkNumber,
                new OctetString(new byte[]{(byte) node.thisStation()}));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * True if this node is a manager node that has received the MS/TP token.
     */
    public boolean hasReceivedToken() {
        // Only a MstpManagerNode can report true; a subordinate never takes part in token passing.
        if (!(node instanceof MstpManagerNode manager)) {
            return false;
        }
        return manager.hasReceivedToken();
    }

    @Override
    public Address localAddress() {
        return localAddress;
    }

    @Override
    public void start() {
        // The handler must be registered before the node loop starts, so that a frame decoded in
        // the first cycles is not dispatched to a null handler.
        node.setFrameHandler(this);
        node.start();
    }

    @Override
    public void stop() {
        // Delegates to the node, which stops its loop and closes the serial port.
        node.close();
    }

    @Override
    public void setApduListener(final ApduListener listener) {
        this.apduListener = listener;
    }

    @Override
    public void setNetworkListener(final NetworkListener listener) {
        this.networkListener = listener;
    }

    @Override
    public boolean supportsNpduRouting() {
        // sendNpdu accepts a caller-built NPDU, so routing fields chosen by the caller go out
        // unchanged.
        return true;
    }

    @Override
    public void send(final Address destination, final byte[] apduBytes) {
        // The APDU is decoded a second time by isExpectingReply, once for the frame type and once
        // for the queue choice. A malformed APDU is sent as not-expecting-reply. On a subordinate
        // node, a confirmed request reaches submitOutgoing, which throws
        // UnsupportedOperationException.
        byte[] npduBytes = encodeNpdu(apduBytes);
        int destinationMac = macFrom(destination);
        // The source MAC is this station's low 8 bits, the same octet used in localAddress.
        MstpFrame frame = new MstpFrame(frameTypeFor(apduBytes), destinationMac, node.thisStation() & 0xFF, npduBytes);
        if (isExpectingReply(apduBytes)) {
            node.submitOutgoing(frame);
        } else {
            node.submitReply(frame);
        }
    }

    @Override
    public void sendNpdu(final Address destination, final Npdu npdu) {
        var buf = new EncodeBuffer();
        npdu.encode(buf);
        byte[] npduBytes = buf.toByteArray();
        int destinationMac = macFrom(destination);
        // Unlike send, the reply expectation comes from the NPDU's own flag rather than from
        // decoding the payload.
        MstpFrame frame = new MstpFrame(npdu.expectingReply()
                ? MstpFrameType.BACNET_DATA_EXPECTING_REPLY
                : MstpFrameType.BACNET_DATA_NOT_EXPECTING_REPLY,
                destinationMac, node.thisStation() & 0xFF, npduBytes);
        if (npdu.expectingReply()) {
            node.submitOutgoing(frame);
        } else {
            node.submitReply(frame);
        }
    }

    @Override
    public void onDataExpectingReply(final MstpFrame frame) {
        deliverApdu(frame);
    }

    @Override
    public void onDataNotExpectingReply(final MstpFrame frame) {
        deliverApdu(frame);
    }

    private void deliverApdu(final MstpFrame frame) {
        Npdu npdu;
        try {
            // A frame whose data is not a valid NPDU is logged and dropped, so neither listener
            // sees it.
            npdu = Npdu.decode(DecodeBuffer.wrap(frame.data()));
        } catch (BacnetParseException e) {
            log.warn("MS/TP network {} discarding malformed NPDU from {}: {}",
                    node.thisStation(), frame.sourceAddress(), e.getMessage());
            return;
        }

        // When a network listener is set it receives every decoded NPDU, network-layer messages
        // included, and the APDU listener is bypassed.
        NetworkListener network = networkListener;
        if (network != null) {
            network.onNpduReceived(this, sourceAddressFor(frame.sourceAddress()), npdu);
            return;
        }

        // Without a network listener, network-layer messages have no consumer and are discarded.
        if (npdu.networkLayerMessage()) {
            log.debug("MS/TP network {} ignoring network-layer message from {}",
                    node.thisStation(), frame.sourceAddress());
            return;
        }

        ApduListener listener = apduListener;
        if (listener != null) {
            // The sender is rebuilt as this network's number plus its one-octet MAC, so a reply
            // sent to it resolves through macFrom back to the same station.
            listener.onApduReceived(sourceAddressFor(frame.sourceAddress()), npdu.payload());
        }
    }

    // --- helpers ---

    private byte[] encodeNpdu(final byte[] apduBytes) {
        var buf = new EncodeBuffer();
        Npdu.forLocalApdu(apduBytes).encode(buf);
        return buf.toByteArray();
    }

    /**
     * A global broadcast or an empty MAC maps to the MS/TP broadcast address. A one-octet MAC maps
     * to its unsigned value, e.g. 0xC8 becomes 200. Any other length throws BacnetParseException,
     * which propagates out of send or sendNpdu.
     */
    private int macFrom(final Address destination) {
        if (destination.isGlobalBroadcast()) {
            return MstpConstants.BROADCAST_ADDRESS;
        }
        byte[] mac = destination.macAddress().bytes();
        if (mac.length == 0) {
            return MstpConstants.BROADCAST_ADDRESS;
        }
        if (mac.length != MstpNetworkUtils.MAC_LENGTH) {
            throw new BacnetParseException("MS/TP destination MAC must be one octet, got " + mac.length);
        }
        return mac[0] & 0xFF;
    }

    private Address sourceAddressFor(final int sourceMac) {
        return new Address(networkNumber, new OctetString(new byte[]{(byte) sourceMac}));
    }

    private MstpFrameType frameTypeFor(final byte[] apduBytes) {
        return isExpectingReply(apduBytes)
                ? MstpFrameType.BACNET_DATA_EXPECTING_REPLY
                : MstpFrameType.BACNET_DATA_NOT_EXPECTING_REPLY;
    }

    /**
     * Only a CONFIRMED_REQUEST counts as expecting a reply. Any other PDU type, or an APDU that
     * fails to decode, yields false after a warning.
     */
    private boolean isExpectingReply(final byte[] apduBytes) {
        try {
            var apdu = ApduCodec.decode(DecodeBuffer.wrap(apduBytes));
            return apdu.pduType() == PduType.CONFIRMED_REQUEST;
        } catch (BacnetParseException e) {
            log.warn("MS/TP network {} could not decode APDU to determine reply expectation: {}",
                    node.thisStation(), e.getMessage());
            return false;
        }
    }

    /** Builder for {@link MstpNetwork}. */
    public static final class Builder {

        /**
         * When a port object is supplied, portName and baudRate are ignored by build.
         */
        private SerialPort serialPort;
        private String portName;
        private int baudRate = 38400;
        private int station;
        private int networkNumber;
        /**
         * maxManager and maxInfoFrames are passed only to a manager node; a subordinate uses just
         * the port and station.
         */
        private int maxManager = MstpConstants.MAX_MANAGER_ADDRESS;
        private int maxInfoFrames = MstpConstants.DEFAULT_MAX_INFO_FRAMES;
        /**
         * Defaults to building a manager node; station and networkNumber default to 0.
         */
        private boolean manager = true;

        private Builder() {
        }

        public Builder serialPort(final SerialPort serialPort) {
            this.serialPort = serialPort;
            return this;
        }

        public Builder portName(final String portName) {
            this.portName = portName;
            return this;
        }

        public Builder baudRate(final int baudRate) {
            this.baudRate = baudRate;
            return this;
        }

        public Builder station(final int station) {
            this.station = station;
            return this;
        }

        public Builder networkNumber(final int networkNumber) {
            this.networkNumber = networkNumber;
            return this;
        }

        public Builder maxManager(final int maxManager) {
            this.maxManager = maxManager;
            return this;
        }

        public Builder maxInfoFrames(final int maxInfoFrames) {
            this.maxInfoFrames = maxInfoFrames;
            return this;
        }

        public Builder manager(final boolean manager) {
            this.manager = manager;
            return this;
        }

        /**
         * An explicit port takes precedence; otherwise portName is required and a
         * JSerialCommSerialPort is created at baudRate (38400 unless set). The created port is
         * stored back into the builder, so a second build reuses the same port object.
         */
        public MstpNetwork build() {
            if (serialPort == null) {
                if (portName == null) {
                    throw new IllegalStateException("serialPort or portName must be set");
                }
                serialPort = new JSerialCommSerialPort(portName, baudRate);
            }
            MstpNode node;
            if (manager) {
                node = new MstpManagerNode(serialPort, station, maxManager, maxInfoFrames);
            } else {
                node = new MstpSubordinateNode(serialPort, station);
            }
            return new MstpNetwork(node, networkNumber);
        }
    }
}
