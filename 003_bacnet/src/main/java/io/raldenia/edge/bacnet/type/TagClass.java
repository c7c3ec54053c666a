package io.raldenia.edge.bacnet.type;

/**
 * Whether a BACnet tag is an application or context-specific tag.
 */
public enum TagClass {
    /** Application tag — a primitive BACnet datatype. */
    APPLICATION,
    /** Context-specific tag — a service-defined field. */
    CONTEXT_SPECIFIC
}
