package io.raldenia.edge.simulators;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The operator banner: what to enter on the gateway to reach a simulator. */
final class SimHints {

  private SimHints() {}

  /** Prints a titled block; the lines come pre-aligned and blank lines are kept. */
  static void gatewaySetup(String title, List<String> lines) {
    StringBuilder out = new StringBuilder();
    out.append(System.lineSeparator()).append("=== Gateway setup: ").append(title).append(" ===")
        .append(System.lineSeparator());
    for (String line : lines) {
      out.append("  ").append(line).append(System.lineSeparator());
    }
    System.out.print(out);
    System.out.flush();
  }

  /** This host's IPv4 addresses on up, non-loopback interfaces, joined with ", ", or fallback. */
  static String lanIpsOr(String fallback) {
    List<String> ips = new ArrayList<>();
    try {
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!nic.isUp() || nic.isLoopback()) {
          continue;
        }
        for (InetAddress address : Collections.list(nic.getInetAddresses())) {
          if (address instanceof Inet4Address) {
            ips.add(address.getHostAddress());
          }
        }
      }
    } catch (SocketException | RuntimeException e) {
      return fallback;
    }
    return ips.isEmpty() ? fallback : String.join(", ", ips);
  }
}
