package io.raldenia.edge.lorawan.server;

import java.util.Arrays;
import java.util.Objects;

/**
 * <h2>Join event record — a completed OTAA join exchange</h2>
 *
 * <p><strong>Security note:</strong> this record contains {@code nwkSKey} and {@code appSKey}
 * — the session keys for this join. {@link #toString} redacts them.</p>
 *
 * <p>The {@link #equals}/{@link #hashCode} implementations are overridden to correctly
 * compare byte array fields (the record's auto-generated equals uses reference equality).</p>
 */
public record JoinEvent(
        long devEui,
        long devAddr,
        byte[] nwkSKey,      // NwkSKey (network session key)
        byte[] appSKey,      // AppSKey (application session key)
        String codecId,
        String gatewayEui) {

    public JoinEvent {
        // Null keys become empty arrays, so the accessors, equals() and hashCode() never see null.
        nwkSKey = nwkSKey == null ? new byte[0] : nwkSKey.clone();
        appSKey = appSKey == null ? new byte[0] : appSKey.clone();
    }

    /** Returns a defensive clone of the NwkSKey. */
    public byte[] nwkSKey() {
        // Returns a copy, so callers cannot change the keys held by an event that may be shared.
        return nwkSKey.clone();
    }
    /** Returns a defensive clone of the AppSKey. */
    public byte[] appSKey() {
        return appSKey.clone();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JoinEvent other)) {
            return false;
        }
        // Keys are compared by content, so two events carrying equal keys in separate arrays are
        // equal.
        return devEui == other.devEui
                && devAddr == other.devAddr
                && Arrays.equals(nwkSKey, other.nwkSKey)
                && Arrays.equals(appSKey, other.appSKey)
                && Objects.equals(codecId, other.codecId)
                && Objects.equals(gatewayEui, other.gatewayEui);
    }

    @Override
    public int hashCode() {
        // Array fields are hashed by content to stay consistent with equals().
        int result = Objects.hash(devEui, devAddr, codecId, gatewayEui);
        result = 31 * result + Arrays.hashCode(nwkSKey);
        result = 31 * result + Arrays.hashCode(appSKey);
        return result;
    }

    @Override
    public String toString() {
        // The EUI and address are printed as lower-case hex without zero padding, unlike the
        // 16-digit name DeviceSession builds. Key bytes never appear in the output.
        return "JoinEvent{devEui=" + Long.toHexString(devEui)
                + ", devAddr=" + Long.toHexString(devAddr)
                + ", nwkSKey=<redacted>, appSKey=<redacted>"
                + ", codecId=" + codecId
                + ", gatewayEui=" + gatewayEui + "}";
    }
}
