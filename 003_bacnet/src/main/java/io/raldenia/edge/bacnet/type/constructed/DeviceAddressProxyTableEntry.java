package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.service.unconfirmed.IAmRequest;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;

/**
 * Device Address Proxy Table Entry.
 *
 * <pre>
 * Device-Address-Proxy-Table-Entry ::= SEQUENCE {
 *     address      [0] Address,
 *     last-i-am    [1] I-Am-Request,
 *     last-i-am-time [2] Date-Time
 * }
 * </pre>
 *
 * @param address   the BACnet address of the device
 * @param iAm       the last I-Am-Request received from the device
 * @param lastIAmTime the date and time when the last I-Am was received
 */
public record DeviceAddressProxyTableEntry(
        Address address,
        IAmRequest iAm,
        DateTime lastIAmTime
) implements Encodable {

    private static final int ADDRESS_TAG = 0;
    private static final int IAM_TAG = 1;
    private static final int LAST_IAM_TIME_TAG = 2;

    /**
     * All three fields are required because encode writes each one unconditionally under its own
     * context tag.
     */
    public DeviceAddressProxyTableEntry {
        if (address == null || iAm == null || lastIAmTime == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // Each field carries its own context tag 0, 1 or 2, written in the same order decode reads
        // them.
        address.encode(buffer, ADDRESS_TAG);
        iAm.encode(buffer, IAM_TAG);
        lastIAmTime.encode(buffer, LAST_IAM_TIME_TAG);
    }

    /**
     * Decode a DeviceAddressProxyTableEntry without surrounding tags.
     *
     * @param buffer the buffer to read from
     * @return the decoded DeviceAddressProxyTableEntry
     */
    public static DeviceAddressProxyTableEntry decode(final DecodeBuffer buffer) {
        Address address = Address.decode(buffer, ADDRESS_TAG);
        IAmRequest iAm = IAmRequest.decode(buffer, IAM_TAG);
        DateTime lastIAmTime = DateTime.decode(buffer, LAST_IAM_TIME_TAG);
        return new DeviceAddressProxyTableEntry(address, iAm, lastIAmTime);
    }

    /**
     * Encode with an opening+contextTag+content+closing+contextTag wrapper.
     *
     * @param buffer           the buffer to write to
     * @param contextTagNumber the context tag number
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        // Wraps the untagged field sequence so an entry can sit inside an enclosing constructed
        // value under a tag chosen by the caller.
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    /**
     * Decode from opening tag + content + closing tag wrapper.
     *
     * @param buffer           the buffer to read from
     * @param contextTagNumber the expected context tag number for opening/closing
     * @return the decoded DeviceAddressProxyTableEntry
     */
    public static DeviceAddressProxyTableEntry decode(final DecodeBuffer buffer, final int contextTagNumber) {
        // Opening and closing tags must both carry contextTagNumber; between them are exactly the
        // three tagged fields.
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        DeviceAddressProxyTableEntry value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }
}
