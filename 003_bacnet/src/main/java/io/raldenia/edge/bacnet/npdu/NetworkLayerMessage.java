/*
 * Builds and parses network-layer message payloads. Each encoder writes a one-byte message type
 * into an EncodeBuffer, followed by its fields. Each decoder checks the length, and usually the
 * type byte, before reading fields from a raw byte array, high byte first for two-byte network
 * numbers. Per-entry addresses and port info are each preceded by a one-byte length. Decoders
 * throw BacnetParseException on malformed input and return unmodifiable lists.
 */
package io.raldenia.edge.bacnet.npdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

public final class NetworkLayerMessage {

  /**
   * Message-type codes, written as the first payload byte and checked against it by the decoders.
   */
  public static final int WHO_IS_ROUTER_TO_NETWORK = 0x00;
  public static final int I_AM_ROUTER_TO_NETWORK = 0x01;
  public static final int I_COULD_BE_ROUTER_TO_NETWORK = 0x02;
  public static final int REJECT_MESSAGE_TO_NETWORK = 0x03;
  public static final int ROUTER_BUSY_TO_NETWORK = 0x04;
  public static final int ROUTER_AVAILABLE_TO_NETWORK = 0x05;
  public static final int INITIALIZE_ROUTING_TABLE = 0x06;
  public static final int INITIALIZE_ROUTING_TABLE_ACK = 0x07;
  public static final int ESTABLISH_CONNECTION_TO_NETWORK = 0x08;
  public static final int DISCONNECT_CONNECTION_TO_NETWORK = 0x09;
  public static final int WHAT_IS_NETWORK_NUMBER = 0x12;
  public static final int NETWORK_NUMBER_IS = 0x13;

  /**
   * Width in bytes of every network number the encoders write and the decoders read.
   */
  private static final int NETWORK_NUMBER_LENGTH = 2;

  /**
   * Static helpers only, so the class is not instantiable.
   */
  private NetworkLayerMessage() {
  }

  /**
   * Writes only the type byte when destinationNetwork is empty, otherwise the type byte plus two
   * network bytes. These are the 1- and 3-byte forms that decodeWhoIsRouterToNetwork accepts. Pass
   * an empty Optional, not null, which throws NullPointerException.
   */
  public static byte[] whoIsRouterToNetwork(final Optional<Integer> destinationNetwork) {
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(WHO_IS_ROUTER_TO_NETWORK);
    destinationNetwork.ifPresent(network -> buffer.writeUnsignedInt(network, NETWORK_NUMBER_LENGTH));
    return buffer.toByteArray();
  }

  /**
   * Repeats the router address after every network. Each entry is two network bytes, one
   * address-length byte, then the address, which is the layout decodeIAmRouterToNetwork reads
   * back. Set iteration order decides entry order, and an empty set yields only the type byte.
   */
  public static byte[] iAmRouterToNetwork(final OctetString routerAddress, final Set<Integer> reachableNetworks) {
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(I_AM_ROUTER_TO_NETWORK);
    final byte[] address = routerAddress.bytes();
    for (int network : reachableNetworks) {
      buffer.writeUnsignedInt(network, NETWORK_NUMBER_LENGTH);
      buffer.writeByte(address.length);
      buffer.writeBytes(address);
    }
    return buffer.toByteArray();
  }

  /**
   * Does not check the type byte. Example: 00 01 2C decodes to (0x01 << 8) | 0x2C = 300.
   */
  public static OptionalInt decodeWhoIsRouterToNetwork(final byte[] payload) {
    if (payload.length == 1) {
      return OptionalInt.empty();
    }
    if (payload.length != 3) {
      throw new BacnetParseException(
          "Who-Is-Router-To-Network payload must be 1 or 3 bytes, got " + payload.length);
    }
    return OptionalInt.of(((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF));
  }

  /**
   * Walks entries until the payload ends. Each entry is a network (2 bytes), an address length (1
   * byte) and the address, and any entry cut short throws. A payload holding only the type byte
   * yields an empty list.
   */
  public static List<RouteAdvertisement> decodeIAmRouterToNetwork(final byte[] payload) {
    if (payload.length < 1 || (payload[0] & 0xFF) != I_AM_ROUTER_TO_NETWORK) {
      throw new BacnetParseException("Not an I-Am-Router-To-Network payload");
    }
    final List<RouteAdvertisement> result = new ArrayList<>();
    int offset = 1;
    // The loop stops exactly at the payload end. The offset grows by at least three bytes per
    // entry, so the walk always terminates.
    while (offset < payload.length) {
      // Both network bytes must be present before they are read.
      if (offset + 2 > payload.length) {
        throw new BacnetParseException("Truncated I-Am-Router-To-Network network number");
      }
      final int network = ((payload[offset] & 0xFF) << 8) | (payload[offset + 1] & 0xFF);
      offset += 2;
      // The length byte must be present even when the address is empty.
      if (offset >= payload.length) {
        throw new BacnetParseException("Missing address length in I-Am-Router-To-Network");
      }
      final int addressLength = payload[offset] & 0xFF;
      offset += 1;
      // Example: at offset 4 with length 6 and a payload of 9 bytes, 4 + 6 > 9, so the address is
      // truncated.
      if (offset + addressLength > payload.length) {
        throw new BacnetParseException("Truncated address in I-Am-Router-To-Network");
      }
      final byte[] address = new byte[addressLength];
      System.arraycopy(payload, offset, address, 0, addressLength);
      offset += addressLength;
      // The address is copied into its own array, so the result does not share the payload buffer.
      result.add(new RouteAdvertisement(network, new OctetString(address)));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Layout is the type byte, two network bytes and one performance-index byte, which matches the
   * 4-byte form decodeICouldBeRouter expects.
   */
  public static byte[] iCouldBeRouterToNetwork(final int destinationNetwork, final int performanceIndex) {
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(I_COULD_BE_ROUTER_TO_NETWORK);
    buffer.writeUnsignedInt(destinationNetwork, NETWORK_NUMBER_LENGTH);
    buffer.writeByte(performanceIndex);
    return buffer.toByteArray();
  }

  /**
   * The reason comes before the network, which is the order decodeRejectMessage reads: type,
   * reason, two network bytes.
   */
  public static byte[] rejectMessageToNetwork(final int reason, final int destinationNetwork) {
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(REJECT_MESSAGE_TO_NETWORK);
    buffer.writeByte(reason);
    buffer.writeUnsignedInt(destinationNetwork, NETWORK_NUMBER_LENGTH);
    return buffer.toByteArray();
  }

  /**
   * Shared encoder for the two messages that carry only a list of networks; any other type is
   * refused. The output is the type byte plus two bytes per network, the 1 + 2n shape that
   * decodeNetworkList parses.
   */
  public static byte[] routerStatusToNetwork(final int messageType, final Set<Integer> networks) {
    if (messageType != ROUTER_BUSY_TO_NETWORK && messageType != ROUTER_AVAILABLE_TO_NETWORK) {
      throw new IllegalArgumentException("messageType must be Router-Busy or Router-Available");
    }
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(messageType);
    for (int network : networks) {
      buffer.writeUnsignedInt(network, NETWORK_NUMBER_LENGTH);
    }
    return buffer.toByteArray();
  }

  /**
   * Layout is the type byte, two network bytes, then the termination time as one byte.
   */
  public static byte[] establishConnectionToNetwork(final int destinationNetwork, final int terminationTime) {
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(ESTABLISH_CONNECTION_TO_NETWORK);
    buffer.writeUnsignedInt(destinationNetwork, NETWORK_NUMBER_LENGTH);
    buffer.writeByte(terminationTime);
    return buffer.toByteArray();
  }

  /**
   * Type byte plus two network bytes, the 3-byte form that decodeSingleNetwork accepts.
   */
  public static byte[] disconnectConnectionToNetwork(final int destinationNetwork) {
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(DISCONNECT_CONNECTION_TO_NETWORK);
    buffer.writeUnsignedInt(destinationNetwork, NETWORK_NUMBER_LENGTH);
    return buffer.toByteArray();
  }

  /**
   * Type byte only, because this message has no fields.
   */
  public static byte[] whatIsNetworkNumber() {
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(WHAT_IS_NETWORK_NUMBER);
    return buffer.toByteArray();
  }

  /**
   * Same 3-byte type-plus-network layout as disconnect, so it can be read with
   * decodeSingleNetwork.
   */
  public static byte[] networkNumberIs(final int networkNumber) {
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(NETWORK_NUMBER_IS);
    buffer.writeUnsignedInt(networkNumber, NETWORK_NUMBER_LENGTH);
    return buffer.toByteArray();
  }

  /**
   * Reads any 3-byte type-plus-network message. A negative expectedType skips the type check; for
   * example, -1 accepts 0x09 and 0x13 alike.
   */
  public static int decodeSingleNetwork(final byte[] payload, final int expectedType) {
    if (payload.length != 3) {
      throw new BacnetParseException(
          "Single-network message must be 3 bytes, got " + payload.length);
    }
    if (expectedType >= 0 && (payload[0] & 0xFF) != expectedType) {
      throw new BacnetParseException(
          "Expected message type " + expectedType + ", got " + (payload[0] & 0xFF));
    }
    return ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
  }

  /**
   * Fixed 4-byte layout in which the last byte is the performance index, masked to 0..255.
   */
  public static CouldBeRoute decodeICouldBeRouter(final byte[] payload) {
    if (payload.length != 4) {
      throw new BacnetParseException(
          "I-Could-Be-Router-To-Network payload must be 4 bytes, got " + payload.length);
    }
    if ((payload[0] & 0xFF) != I_COULD_BE_ROUTER_TO_NETWORK) {
      throw new BacnetParseException("Not an I-Could-Be-Router-To-Network payload");
    }
    final int network = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
    return new CouldBeRoute(network, payload[3] & 0xFF);
  }

  public static RejectMessage decodeRejectMessage(final byte[] payload) {
    if (payload.length != 4) {
      throw new BacnetParseException(
          "Reject-Message-To-Network payload must be 4 bytes, got " + payload.length);
    }
    if ((payload[0] & 0xFF) != REJECT_MESSAGE_TO_NETWORK) {
      throw new BacnetParseException("Not a Reject-Message-To-Network payload");
    }
    // The network occupies bytes 2 and 3 because byte 1 holds the reason.
    final int network = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
    return new RejectMessage(payload[1] & 0xFF, network);
  }

  /**
   * Does not check the type byte, so it serves any type byte followed by network pairs. Example: a
   * length of 5 gives two networks, a length of 1 gives an empty list, and a length of 4 fails
   * because 3 is odd.
   */
  public static List<Integer> decodeNetworkList(final byte[] payload) {
    if (payload.length < 1 || (payload.length - 1) % 2 != 0) {
      throw new BacnetParseException(
          "Network list payload length must be 1 + 2n, got " + payload.length);
    }
    final List<Integer> result = new ArrayList<>();
    for (int offset = 1; offset < payload.length; offset += 2) {
      result.add(((payload[offset] & 0xFF) << 8) | (payload[offset + 1] & 0xFF));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Each entry is two network bytes, a port-id byte, an info-length byte and the info bytes, after
   * a single byte that holds the port count.
   */
  public static byte[] routingTable(final int messageType, final List<RoutingPort> ports) {
    if (messageType != INITIALIZE_ROUTING_TABLE
        && messageType != INITIALIZE_ROUTING_TABLE_ACK) {
      throw new IllegalArgumentException("messageType must be Initialize-Routing-Table or its Ack");
    }
    // The port count is written as one byte, so more than 255 ports could not be represented.
    if (ports.size() > 255) {
      throw new IllegalArgumentException("Routing table may carry at most 255 ports");
    }
    final EncodeBuffer buffer = new EncodeBuffer();
    buffer.writeByte(messageType);
    buffer.writeByte(ports.size());
    for (RoutingPort port : ports) {
      buffer.writeUnsignedInt(port.networkNumber(), NETWORK_NUMBER_LENGTH);
      buffer.writeByte(port.portId());
      buffer.writeByte(port.portInfo().length);
      buffer.writeBytes(port.portInfo());
    }
    return buffer.toByteArray();
  }

  /**
   * Requires exactly the counted number of entries and no trailing bytes. A negative expectedType
   * accepts any type byte.
   */
  public static List<RoutingPort> decodeRoutingTable(final byte[] payload, final int expectedType) {
    if (payload.length < 2) {
      throw new BacnetParseException(
          "Routing-table payload must be at least 2 bytes, got " + payload.length);
    }
    final int type = payload[0] & 0xFF;
    if (expectedType >= 0 && type != expectedType) {
      throw new BacnetParseException(
          "Expected routing-table message type " + expectedType + ", got " + type);
    }
    // The port count is read from one byte, so it is 0..255, and it also sets the list capacity.
    final int portCount = payload[1] & 0xFF;
    final List<RoutingPort> ports = new ArrayList<>(portCount);
    int offset = 2;
    for (int i = 0; i < portCount; i++) {
      // Each entry has four fixed bytes before its info: network (2), port id and info length.
      if (offset + 4 > payload.length) {
        throw new BacnetParseException("Truncated routing-table port entry " + i);
      }
      final int network = ((payload[offset] & 0xFF) << 8) | (payload[offset + 1] & 0xFF);
      final int portId = payload[offset + 2] & 0xFF;
      final int infoLength = payload[offset + 3] & 0xFF;
      offset += 4;
      if (offset + infoLength > payload.length) {
        throw new BacnetParseException("Truncated routing-table port info in entry " + i);
      }
      final byte[] info = new byte[infoLength];
      System.arraycopy(payload, offset, info, 0, infoLength);
      offset += infoLength;
      ports.add(new RoutingPort(network, portId, info));
    }
    // Bytes left after the counted entries are rejected, not ignored. Example: a count of 1 with
    // an info length of 2 needs exactly 2 + 4 + 2 = 8 bytes.
    if (offset != payload.length) {
      throw new BacnetParseException("Trailing bytes after routing-table port entries");
    }
    return Collections.unmodifiableList(ports);
  }

  /**
   * One network that a router claims to reach, together with that router's address.
   */
  public record RouteAdvertisement(int networkNumber, OctetString routerAddress) {
  }

  /**
   * Decoded I-Could-Be-Router entry: the network and its performance index, each unsigned.
   */
  public record CouldBeRoute(int networkNumber, int performanceIndex) {
  }

  /**
   * Decoded reject message: the reason code and the network it concerns, in that order.
   */
  public record RejectMessage(int reason, int destinationNetwork) {
  }

  /**
   * Routing-table entry whose portInfo array is copied on construction and on every read, so
   * neither the caller's array nor a returned array can change the stored bytes. A null portInfo
   * throws NullPointerException in the constructor.
   */
  public record RoutingPort(int networkNumber, int portId, byte[] portInfo) {

    public RoutingPort {
      portInfo = portInfo.clone();
    }

    public byte[] portInfo() {
      return portInfo.clone();
    }
  }
}
