package io.raldenia.edge.bacnet.type.enumerated;

/**
 * The common contract of BACnet enumeration values: a wire number and a
 * standard name.
 *
 * <p>Each value type is final and pre-registers its known codes as
 * singletons. Its {@code valueOf(int)} returns the registered singleton, or
 * creates a placeholder named {@code "unnamed-value-N"} for an unknown
 * number, so decoding never fails on an unrecognised value.
 *
 * <p>Enumeration values are equal when their wire numbers are equal; since
 * known codes are singletons, repeated lookups of a registered number return
 * the same instance.
 */
public interface EnumeratedValue {

    /** The wire value of this enumeration value. */
    int number();

    /** The standard BACnet name, or a placeholder for an unknown number. */
    String bacnetName();

}
