/*
 * Gives each network-port command number a named value that can be written to and read from a
 * buffer as an enumerated primitive. Eleven constants, numbered 0 through 10, are created in
 * declaration order and recorded in BY_NUMBER while the class initializes. Decoding reads an
 * Enumerated, casts its value to int and resolves it with valueOf. Encoding goes the other way,
 * through a new Enumerated holding the stored number, either plainly or under a caller-chosen
 * context tag.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkPortCommand implements Encodable, EnumeratedValue {

    /**
     * Written only by register during class initialization and only read afterwards; the
     * concurrent map lets lookups from several threads proceed without extra locking.
     */
    private static final Map<Integer, NetworkPortCommand> BY_NUMBER = new ConcurrentHashMap<>();

    public static final NetworkPortCommand IDLE = register(0, "idle");
    public static final NetworkPortCommand DISCARD_CHANGES = register(1, "discard-changes");
    public static final NetworkPortCommand RENEW_FD_REGISTRATION = register(2, "renew-fd-registration");
    public static final NetworkPortCommand RESTART_SUBORDINATE_DISCOVERY = register(3, "restart-subordinate-discovery");
    public static final NetworkPortCommand RENEW_DHCP = register(4, "renew-dhcp");
    public static final NetworkPortCommand RESTART_AUTONEGOTIATION = register(5, "restart-autonegotiation");
    public static final NetworkPortCommand DISCONNECT = register(6, "disconnect");
    public static final NetworkPortCommand RESTART_PORT = register(7, "restart-port");
    public static final NetworkPortCommand RESTART_DEVICE_DISCOVERY = register(8, "restart-device-discovery");
    public static final NetworkPortCommand GENERATE_CSR_FILE = register(9, "generate-csr-file");
    public static final NetworkPortCommand VALIDATE_CHANGES = register(10, "validate-changes");

    private final int number;
    private final String bacnetName;

    private NetworkPortCommand(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * put overwrites an existing key, so each number must be registered once; here 0 to 10 each
     * appear exactly once.
     */
    private static NetworkPortCommand register(final int number, final String bacnetName) {
        final NetworkPortCommand value = new NetworkPortCommand(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Registered numbers always come back as the same singleton, so == works for them; an
     * unregistered number such as 12 gives a new instance named unnamed-value-12 on every call,
     * and since equals is not overridden, two such instances are not equal.
     */
    public static NetworkPortCommand valueOf(final int number) {
        final NetworkPortCommand known = BY_NUMBER.get(number);
        return known != null ? known : new NetworkPortCommand(number, "unnamed-value-" + number);
    }

    @Override
    public int number() {
        return number;
    }

    @Override
    public String bacnetName() {
        return bacnetName;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        new Enumerated(number).encode(buffer);
    }

    /**
     * Pairs with decode(buffer, contextTagNumber): a value written under tag n must be read back
     * with the same n.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    /**
     * The decoded value is cast to int before lookup, so the key used is that int.
     */
    public static NetworkPortCommand decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static NetworkPortCommand decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
