/*
 * Represents the backup-state enumeration with named values 0 to 6. A map keyed by number is
 * filled as each constant is built during class initialization, and valueOf consults it. Decoding
 * reads an Enumerated primitive and resolves its value through valueOf. Unknown numbers become
 * unnamed instances rather than failures. Encoding writes the number back, optionally under a
 * context tag.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** BACnet BackupState (enumerated). */
public final class BackupState implements Encodable, EnumeratedValue {
    /**
     * Static fields initialize in the order written, so this map must precede the register calls
     * that fill it.
     */
    private static final Map<Integer, BackupState> BY_NUMBER = new ConcurrentHashMap<>();

    public static final BackupState IDLE = register(0, "idle");
    public static final BackupState PREPARING_FOR_BACKUP = register(1, "preparing-for-backup");
    public static final BackupState PREPARING_FOR_RESTORE = register(2, "preparing-for-restore");
    public static final BackupState PERFORMING_A_BACKUP = register(3, "performing-a-backup");
    public static final BackupState PERFORMING_A_RESTORE = register(4, "performing-a-restore");
    public static final BackupState BACKUP_FAILURE = register(5, "backup-failure");
    public static final BackupState RESTORE_FAILURE = register(6, "restore-failure");

    private final int number;
    private final String bacnetName;

    private BackupState(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    private static BackupState register(final int number, final String bacnetName) {
        final BackupState value = new BackupState(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    public static BackupState valueOf(final int number) {
        final BackupState known = BY_NUMBER.get(number);
        // For example, a decoded 5 yields BACKUP_FAILURE, and a decoded 9 yields a new instance
        // named "unnamed-value-9".
        return known != null ? known : new BackupState(number, "unnamed-value-" + number);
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

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // The context-tagged variant. The caller chooses the tag number, and decoding must use the
        // matching overload and tag number.
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static BackupState decode(final DecodeBuffer buffer) {
        // Expects an application-tagged Enumerated. Its value is cast to int and resolved through
        // valueOf.
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static BackupState decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BackupState && ((BackupState) other).number == number;
    }

    @Override
    public int hashCode() {
        // Derived from the number only, consistent with equals, so instances work as map keys even
        // when they are not the shared constants.
        return Integer.hashCode(number);
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
