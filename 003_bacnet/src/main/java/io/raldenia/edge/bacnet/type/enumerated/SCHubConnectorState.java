/*
 * Maps the hub connector states, numbers 0 to 2, to named singleton objects and converts them to
 * and from the BACnet Enumerated primitive. Static initialisation fills BY_NUMBER through
 * register. After that, valueOf and the decode methods only read the map, so the concurrent map
 * serves lookups from any thread.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet {@code All.BACnet.SCHubConnectorState}. */
public final class SCHubConnectorState implements Encodable, EnumeratedValue {

    private static final Map<Integer, SCHubConnectorState> BY_NUMBER = new ConcurrentHashMap<>();

    public static final SCHubConnectorState NO_HUB_CONNECTION = register(0, "no-hub-connection");
    public static final SCHubConnectorState CONNECTED_TO_PRIMARY = register(1, "connected-to-primary");
    public static final SCHubConnectorState CONNECTED_TO_FAILOVER = register(2, "connected-to-failover");

    private final int number;
    private final String bacnetName;

    private SCHubConnectorState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * Only the static field initialisers call this. A repeated number would replace the earlier
     * map entry, while the earlier constant would stay reachable through its field.
     */
    private static SCHubConnectorState register(final int number, final String bacnetName) {
        final SCHubConnectorState value = new SCHubConnectorState(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static SCHubConnectorState valueOf(final int number) {
        final SCHubConnectorState known = BY_NUMBER.get(number);
        return known != null ? known : new SCHubConnectorState(number, "unnamed-value-" + number);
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
     * Writes the form marked with contextTagNumber. Read it back with the decode overload that
     * takes the same tag number, not the untagged one.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static SCHubConnectorState decode(final DecodeBuffer buffer) {
        return SCHubConnectorState.valueOf((int) Enumerated.decode(buffer).value());
    }

    public static SCHubConnectorState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return SCHubConnectorState.valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
