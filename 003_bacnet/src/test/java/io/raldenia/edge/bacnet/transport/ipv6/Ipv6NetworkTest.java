/*
 * Checks that an IPv6 BACnet node answers a forwarded address resolution by sending its ack to the
 * requester's socket address carried inside the message, not to the socket that relayed it. Two
 * plain UDP sockets on ::1 act as the BBMD and the requester. The node runs on a port probed as
 * free just before it starts.
 */
package io.raldenia.edge.bacnet.transport.ipv6;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class Ipv6NetworkTest {

    /** An address resolution relayed by a BBMD is answered to the node that asked, not to the BBMD. */
    @Test
    void forwardedAddressResolutionIsAcknowledgedToTheRequester() throws Exception {
        InetAddress loopback = InetAddress.getByName("::1");
        // The test is skipped rather than failed on hosts without an IPv6 loopback interface.
        assumeTrue(NetworkInterface.getByInetAddress(loopback) != null, "this machine has no IPv6 loopback");
        int port;
        // Opening and closing a port-0 socket yields a free port, which the builder needs before
        // start().
        try (var probe = new DatagramSocket(0, loopback)) {
            port = probe.getLocalPort();
        }
        Vmac target = new Vmac(0, 0, 7);
        Vmac requester = new Vmac(0, 0, 9);
        Ipv6Network node = Ipv6Network.builder().bindAddress(loopback).port(port).vmac(target).build();
        node.start();
        try (var bbmd = new DatagramSocket(0, loopback); var asking = new DatagramSocket(0, loopback)) {
            // If the ack went anywhere else, receive would give up after 5 seconds, inside the
            // 10-second class timeout.
            asking.setSoTimeout(5000);
            // The message names the asking socket as the original source, yet it is sent from the
            // bbmd socket, so a reply to the packet's sender would miss.
            byte[] relayed = Bvlc6Codec.encode(new Bvlc6Message.ForwardedAddressResolution(requester, target,
                    new InetSocketAddress(loopback, asking.getLocalPort())));
            bbmd.send(new DatagramPacket(relayed, relayed.length, new InetSocketAddress(loopback, port)));
            var packet = new DatagramPacket(new byte[64], 64);
            asking.receive(packet);
            // Only the received length is decoded, not the whole 64-byte buffer.
            var ack = (Bvlc6Message.AddressResolutionAck) Bvlc6Codec.decode(
                    Arrays.copyOf(packet.getData(), packet.getLength()));
            // The ack swaps the roles: its source is the resolved target, and its target is the
            // requester.
            assertEquals(target, ack.sourceVmac());
            assertEquals(requester, ack.targetVmac());
        } finally {
            node.stop();
        }
    }
}
