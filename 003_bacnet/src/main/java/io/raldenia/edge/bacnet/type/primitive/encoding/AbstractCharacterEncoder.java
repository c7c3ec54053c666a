package io.raldenia.edge.bacnet.type.primitive.encoding;

import io.raldenia.edge.bacnet.exception.BacnetParseException;

import java.nio.charset.Charset;

/**
 * Shared machinery for concrete {@link CharacterEncoder} subclasses.
 * Wraps two things every encoder needs: a name/code pair for diagnostic output and a
 * {@link java.nio.charset.Charset} for the actual byte-to-{@link String} conversion.
 *
 * <p>The subclass supplies only the catalog code, the human-readable name, and which
 * charset to use; the encode / decode logic lives here in one place.
 *
 * <p>Decoding failures are reported as the unchecked {@link BacnetParseException}.
 */
public abstract class AbstractCharacterEncoder implements CharacterEncoder {

    /**
     * All three fields are fixed at construction, and every encode and decode call uses this one
     * charset.
     */
    private final int code;
    private final String name;
    private final Charset charset;

    protected AbstractCharacterEncoder(
            final int code,
            final String name,
            final Charset charset
    ) {
        this.code = code;
        this.name = name;
        this.charset = charset;
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Charset charset() {
        return charset;
    }

    @Override
    public byte[] encode(final String value) {
        // Null is rejected with IllegalArgumentException on both paths.
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
        // getBytes(Charset) replaces unmappable characters with the charset's replacement bytes
        // instead of throwing.
        return value.getBytes(charset);
    }

    @Override
    public String decode(final byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes cannot be null");
        }
        try {
            // Any failure is wrapped into the library-wide parse error.
            return new String(bytes, charset);
        } catch (final Exception e) {
            throw new BacnetParseException("Could not decode " + name + " bytes", e);
        }
    }

    @Override
    public String toString() {
        // For example: "ANSI X3.4 (code 0, US-ASCII)".
        return name + " (code " + code + ", " + charset.name() + ")";
    }
}
