package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.persistence.Persistence;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.PriorityArray;
import io.raldenia.edge.bacnet.type.constructed.PriorityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Handles the persistent backing of BACnet commandable objects.
 *
 * <p>A commandable object's priority array and relinquish default are its non-volatile state.
 * This helper abstracts persisting and restoring that state.
 */
final class CommandablePersistence {

    private final List<PriorityValue> priorityValues;
    private final Supplier<Encodable> relinquishDefaultGetter;
    private final Consumer<byte[]> relinquishDefaultSetter;
    private final Runnable afterRestore;
    /**
     * Both fields are volatile and read once into locals in load and save, so each call's null
     * check and use see the same references.
     */
    private volatile Persistence persistence;
    private volatile String key;

    /**
     * Creates the helper.
     *
     * @param priorityValues           the priority array's value list; mutated in place on {@link #load() restore}
     * @param relinquishDefaultGetter  supplies the current Relinquish_Default for {@link #save() persisting}
     * @param relinquishDefaultSetter  applies a restored Relinquish_Default's raw encoded bytes
     * @param afterRestore             refreshes any derived state from the restored priority array
     */
    CommandablePersistence(
            final List<PriorityValue> priorityValues,
            final Supplier<Encodable> relinquishDefaultGetter,
            final Consumer<byte[]> relinquishDefaultSetter,
            final Runnable afterRestore) {
        this.priorityValues = priorityValues;
        this.relinquishDefaultGetter = relinquishDefaultGetter;
        this.relinquishDefaultSetter = relinquishDefaultSetter;
        this.afterRestore = afterRestore;
    }

    /**
     * Supplies the backing {@link Persistence} by which the priority array and relinquish default are
     * restored and saved.
     *
     * <p>Setting it restores the priority array and relinquish default immediately.
     *
     * @param persistence backing store
     * @param key         unique persistence key for this object
     */
    void setPersistence(final Persistence persistence, final String key) {
        this.persistence = persistence;
        this.key = key;
        // Restores immediately. afterRestore runs only if the store already holds a value for this
        // key.
        load();
    }

    /**
     * Persists the priority array and relinquish default. No-op when no {@link Persistence} is supplied.
     */
    void onStateChanged() {
        save();
    }

    /**
     * Restores the priority array and relinquish default from the backing {@link Persistence}, if one is
     * supplied and holds a saved value.
     */
    private void load() {
        final Persistence p = persistence;
        final String k = key;
        if (p == null || k == null) {
            return;
        }
        p.load(k).ifPresent(hex -> {
            // The stored form is a hex string of the encoded PriorityArray followed directly by
            // the encoded relinquish default.
            final DecodeBuffer buffer = DecodeBuffer.wrap(Persistence.fromHex(hex));
            final PriorityArray array = PriorityArray.decode(buffer);
            // Whatever follows the priority array is the encoded relinquish default.
            final byte[] relinquish = buffer.readBytes(buffer.remaining());
            // Access to priorityValues is synchronized on the list itself; any owner code touching
            // it should lock the same object.
            synchronized (priorityValues) {
                priorityValues.clear();
                // The owner's list is replaced in place so its reference stays valid.
                priorityValues.addAll(new ArrayList<>(array.values()));
            }
            // An empty remainder leaves the current relinquish default as it is.
            if (relinquish.length > 0) {
                relinquishDefaultSetter.accept(relinquish);
            }
            // Runs after both the array and the relinquish default are restored, so derived state
            // sees both.
            afterRestore.run();
        });
    }

    /**
     * Persists the priority array followed by the relinquish default to the backing {@link Persistence},
     * if one is supplied.
     */
    private void save() {
        final Persistence p = persistence;
        final String k = key;
        if (p == null || k == null) {
            return;
        }
        final EncodeBuffer buffer = new EncodeBuffer();
        synchronized (priorityValues) {
            // The array is copied and encoded under the list lock; the relinquish default is
            // encoded after the lock is released.
            new PriorityArray(List.copyOf(priorityValues)).encode(buffer);
        }
        relinquishDefaultGetter.get().encode(buffer);
        p.save(k, Persistence.toHex(buffer.toByteArray()));
    }
}
