package io.raldenia.edge.knx.examples;

import io.raldenia.edge.knx.cemi.GroupAddress;
import io.raldenia.edge.knx.client.KnxClients;
import io.raldenia.edge.knx.client.KnxGroupClient;
import io.raldenia.edge.knx.dpt.DptType;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable example that tunnels to a KNXnet/IP gateway, reads a group address as a datapoint type
 * and, when a value is given, writes it and reads it back. Pair with
 * {@link io.raldenia.edge.simulators.KnxSim}, e.g. {@code 127.0.0.1:3671 1/2/1 9.001} or
 * {@code 127.0.0.1:3671 2/1/1 5.001 50}.
 */
public final class KnxClientExample {

    private static final Logger log = LoggerFactory.getLogger(KnxClientExample.class);

    private KnxClientExample() {}

    /**
     * @param args {@code <host:port> <group address> <DPT> [value to write]}
     * @throws Exception on connect, timeout or decode failure.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: KnxClientExample <host:port> <group address> <DPT> [value]");
            System.exit(2);
        }
        final int colon = args[0].lastIndexOf(':');
        final var gateway = new InetSocketAddress(args[0].substring(0, colon),
                Integer.parseInt(args[0].substring(colon + 1)));
        final var ga = GroupAddress.parse(args[1]);
        final var dpt = DptType.fromCode(args[2]);

        try (KnxGroupClient client = KnxClients.connectAsync(gateway).get(15, TimeUnit.SECONDS)) {
            log.info("Tunnel open to {}", gateway);
            log.info("{} ({} {}) = {}", ga, dpt.code(), dpt.description(),
                    client.readGroupValueAsync(ga, dpt).get(10, TimeUnit.SECONDS));
            if (args.length > 3) {
                client.writeGroupValueAsync(ga, dpt, args[3]).get(10, TimeUnit.SECONDS);
                log.info("Wrote {} to {}; read back {}", args[3], ga,
                        client.readGroupValueAsync(ga, dpt).get(10, TimeUnit.SECONDS));
            }
        }
    }
}
