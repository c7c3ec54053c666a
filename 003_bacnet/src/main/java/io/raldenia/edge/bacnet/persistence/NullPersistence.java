/*
 * Discards every save and remove and reports every key as absent, for running with nothing stored.
 */
package io.raldenia.edge.bacnet.persistence;

import java.util.Optional;

public final class NullPersistence implements Persistence {
    @Override
    public void save(final String key, final String value) {
    }

    @Override
    public Optional<String> load(final String key) {
        return Optional.empty();
    }

    @Override
    public void remove(final String key) {
    }
}
