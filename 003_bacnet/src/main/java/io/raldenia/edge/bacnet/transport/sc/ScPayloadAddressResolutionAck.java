package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * BVLL payload carried in an {@code Address-Resolution-ACK} SC function (0x03).
 *
 * <p>Wire format:
 *
 * <pre>
 *   +--------- UTF-8 URIs -------+
 *   | URI1 SP URI2 SP ... URIn   |
 *   +----------------------------+
 * </pre>
 *
 * <p>The URI list is a space-separated UTF-8 string. An empty payload means "no URIs advertised"
 * and decodes to an empty array. We always return a fresh defensive copy of the URI array.
 */
public final class ScPayloadAddressResolutionAck {

    private final String[] urls;

    public ScPayloadAddressResolutionAck(final String[] urls) {
        // Null becomes an empty array, which encode writes as zero bytes.
        this.urls = urls == null ? new String[0] : urls.clone();
    }

    public ScPayloadAddressResolutionAck(final DecodeBuffer buf) {
        this.urls = decodeUrls(buf);
    }

    /** Returns a defensive copy of the advertised URIs. */
    public String[] urls() {
        return urls.clone();
    }

    public void encode(final EncodeBuffer buf) {
        if (urls.length == 0) {
            return;
        }
        // String.join writes a null element as "null"; a URI containing a space comes back as two
        // entries after decode.
        buf.writeBytes(String.join(" ", urls).getBytes(StandardCharsets.UTF_8));
    }

    public byte[] toByteArray() {
        final EncodeBuffer buf = new EncodeBuffer();
        encode(buf);
        return buf.toByteArray();
    }

    private static String[] decodeUrls(final DecodeBuffer buf) {
        if (!buf.hasRemaining()) {
            return new String[0];
        }
        final byte[] bytes = buf.readBytes(buf.remaining());
        final String joined = new String(bytes, StandardCharsets.UTF_8);
        if (joined.isEmpty()) {
            return new String[0];
        }
        // split(" ") drops trailing empty strings but keeps inner ones, e.g. "a  b " decodes to
        // ["a", "", "b"].
        return joined.split(" ");
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof final ScPayloadAddressResolutionAck other)) {
            return false;
        }
        return Arrays.equals(urls, other.urls);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(urls);
    }

    @Override
    public String toString() {
        return "ScPayloadAddressResolutionAck{urls=" + Arrays.toString(urls) + "}";
    }
}
