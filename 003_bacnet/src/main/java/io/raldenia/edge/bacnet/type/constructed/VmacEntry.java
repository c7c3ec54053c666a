/*
 * Pairs a virtual MAC address with a native one, written as two context-tagged octet strings, [0]
 * then [1]. decode reads the two tags in that fixed order and builds the record through the
 * null-checking constructor.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.OctetString;

/**
 * VMACEntry.
 *
 * <p>Pairs a virtual MAC address with the corresponding native MAC address.
 *
 * <pre>{@code
 * VMACEntry ::= SEQUENCE {
 *     virtual-mac-address [0] OCTET STRING,
 *     native-mac-address  [1] OCTET STRING
 * }
 * }</pre>
 */
public record VmacEntry(
        OctetString virtualMacAddress,
        OctetString nativeMacAddress
) implements Encodable {

    /**
     * These are the context tag numbers for the two fields; encode and decode both use them, so
     * they stay in agreement.
     */
    private static final int VIRTUAL_MAC_ADDRESS_TAG = 0;
    private static final int NATIVE_MAC_ADDRESS_TAG = 1;

    /**
     * Both addresses are required, so encode never dereferences null.
     */
    public VmacEntry(OctetString virtualMacAddress, OctetString nativeMacAddress) {
        if (virtualMacAddress == null || nativeMacAddress == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        this.virtualMacAddress = virtualMacAddress;
        this.nativeMacAddress = nativeMacAddress;
    }

    @Override
    public void encode(EncodeBuffer buffer) {
        virtualMacAddress.encode(buffer, VIRTUAL_MAC_ADDRESS_TAG);
        nativeMacAddress.encode(buffer, NATIVE_MAC_ADDRESS_TAG);
    }

    /**
     * The fields are read strictly as tag 0 and then tag 1; input with the tags reversed fails in
     * OctetString.decode instead of being reordered.
     */
    public static VmacEntry decode(DecodeBuffer buffer) {
        OctetString virtualMacAddress = OctetString.decode(buffer, VIRTUAL_MAC_ADDRESS_TAG);
        OctetString nativeMacAddress = OctetString.decode(buffer, NATIVE_MAC_ADDRESS_TAG);
        return new VmacEntry(virtualMacAddress, nativeMacAddress);
    }
}
