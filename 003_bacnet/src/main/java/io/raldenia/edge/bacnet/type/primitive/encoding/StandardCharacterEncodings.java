package io.raldenia.edge.bacnet.type.primitive.encoding;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Registry of standard BACnet character-string encodings.
 *
 * <ul>
 *   <li>{@link #get(String)} looks up by registered <em>name</em> (case-insensitive).</li>
 *   <li>{@link #getByCode(int)} looks up by the wire-format <em>code</em> byte;
 *       multiple names can map to the same code (e.g. {@code "CP850"} and
 *       {@code "DBCS_CP850"} both yield code 1), so the lookup returns a list.</li>
 * </ul>
 */
public final class StandardCharacterEncodings {

    /**
     * Keys compare case-insensitively, so "ansi" finds "ANSI". Registering a name that differs
     * only in case replaces the earlier entry. The map stores suppliers, so each lookup builds a
     * new encoder.
     */
    private static final Map<String, Supplier<CharacterEncoder>> BY_NAME =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Several aliases share one implementation. Adding a new alias here makes it show up in
        // names(), get(), getByCode() and all().
        register("ANSI", AnsiCharacterEncoder::new);
        register("ANSI_X3.4", AnsiCharacterEncoder::new);
        register("ISO_8859_1", Iso8859CharacterEncoder::new);
        register("ISO_8859-1", Iso8859CharacterEncoder::new);
        register("UCS_2", Ucs2CharacterEncoder::new);
        register("UCS-2", Ucs2CharacterEncoder::new);
        register("UCS_4", Ucs4CharacterEncoder::new);
        register("UCS-4", Ucs4CharacterEncoder::new);
        register("DBCS_CP850", DbcsCp850CharacterEncoder::new);
        register("DBCS-CP850", DbcsCp850CharacterEncoder::new);
        register("CP850", DbcsCp850CharacterEncoder::new);
        register("DBCS_CP932", DbcsCp932CharacterEncoder::new);
        register("DBCS-CP932", DbcsCp932CharacterEncoder::new);
        register("CP932", DbcsCp932CharacterEncoder::new);
    }

    private static void register(
            final String name,
            final Supplier<CharacterEncoder> factory
    ) {
        BY_NAME.put(name, factory);
    }

    private StandardCharacterEncodings() {
    }

    /**
     * Returns every registered encoding name (aliases included).
     */
    public static List<String> names() {
        // The list is immutable and sorted case-insensitively, and it has one entry per alias.
        return List.copyOf(BY_NAME.keySet());
    }

    /**
     * Looks up a {@link CharacterEncoder} by name (case-insensitive). Returns empty if
     * the name is not registered OR if its implementation could not be constructed
     * in this environment.
     *
     * @param name the encoding's registered name (e.g. {@code "ISO_8859-1"})
     * @return the encoder, or empty
     */
    public static Optional<CharacterEncoder> get(
            final String name
    ) {
        // The lookup uses the case-insensitive comparator, so a null name throws
        // NullPointerException rather than returning empty.
        return Optional.ofNullable(BY_NAME.get(name)).flatMap(StandardCharacterEncodings::materialize);
    }

    /**
     * Looks up every encoder whose {@link CharacterEncoder#code()} matches
     * {@code code}. Useful when the caller has the wire byte but not the name.
     *
     * @param code the BACnet character-set code
     * @return an unmodifiable list (possibly empty)
     */
    public static List<CharacterEncoder> getByCode(
            final int code
    ) {
        // There is one result per alias, not per encoding. When both DBCS charsets exist,
        // getByCode(1) returns six encoders, and getByCode(0) returns two ANSI instances.
        return BY_NAME.values()
                .stream()
                .map(StandardCharacterEncodings::materialize)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(encoder -> encoder.code() == code)
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    /**
     * Returns every encoder that can be constructed on the running JDK.
     */
    public static List<CharacterEncoder> all() {
        // Aliases produce repeated encoder types. With all charsets available there are 14
        // entries.
        return BY_NAME.values()
                .stream()
                .map(StandardCharacterEncodings::materialize)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    private static Optional<CharacterEncoder> materialize(
            final Supplier<CharacterEncoder> factory
    ) {
        // Only Exception is caught, so charset lookup failures become empty while Errors still
        // propagate.
        try {
            return Optional.of(factory.get());
        } catch (final Exception e) {
            return Optional.empty();
        }
    }
}
