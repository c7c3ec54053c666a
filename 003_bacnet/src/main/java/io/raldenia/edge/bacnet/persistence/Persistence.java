package io.raldenia.edge.bacnet.persistence;

import java.util.HexFormat;
import java.util.Optional;

/**
 * A small key to string store for state that should outlive a restart.
 */
public interface Persistence {

    void save(String key, String value);

    Optional<String> load(String key);

    void remove(String key);

    /** Lower-case hex of {@code bytes}; an empty array gives the empty string. */
    static String toHex(final byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** Parses what {@link #toHex} writes, the empty string included. */
    static byte[] fromHex(final String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
