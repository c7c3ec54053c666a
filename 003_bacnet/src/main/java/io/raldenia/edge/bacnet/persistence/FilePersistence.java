/*
 * Keeps key/value strings in an in-memory Properties table, loaded once from a UTF-8 file at
 * construction. The whole file is rewritten after every save or remove, while load reads memory
 * only. The methods are synchronized, so each change and its file rewrite happen together.
 */
package io.raldenia.edge.bacnet.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * Properties-backed {@link Persistence}. Writes through on every save. Not intended for high-throughput use.
 */
public final class FilePersistence implements Persistence {
    private final Path file;
    private final Properties props = new Properties();

    public FilePersistence(final Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            try (var in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(in);
            }
        }
    }

    @Override
    public synchronized void save(final String key, final String value) {
        props.setProperty(key, value);
        store();
    }

    @Override
    public synchronized Optional<String> load(final String key) {
        return Optional.ofNullable(props.getProperty(key));
    }

    @Override
    public synchronized void remove(final String key) {
        props.remove(key);
        store();
    }

    private void store() {
        try {
            final Path parent = file.getParent();
            if (parent != null) {
                // Missing parent directories are created on each write, so the file may be placed
                // in a directory that does not exist yet.
                Files.createDirectories(parent);
            }
            try (var out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(out, "raldenia-edge-bacnet persistence");
            }
        } catch (IOException e) {
            // The in-memory change has already been made when this is thrown, so memory and file
            // can differ until the next successful store.
            throw new IllegalStateException("Failed to persist to " + file, e);
        }
    }
}
