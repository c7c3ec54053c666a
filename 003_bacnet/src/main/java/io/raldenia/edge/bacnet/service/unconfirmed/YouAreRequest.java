/*
 * Represents a You-Are request whose elements carry application tags rather than context tags. The
 * constructor requires a vendor id, model name and serial number, and it requires Optional.empty()
 * rather than null for the device identifier and MAC address. encode writes the three required
 * values followed by whichever optional values are present, always in the same order. decode reads
 * them back and uses the next tag's number to decide whether the first optional element is an
 * object identifier.
 */
package io.raldenia.edge.bacnet.service.unconfirmed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.Unsigned16;

import java.util.Optional;

/**
 * You-Are unconfirmed request.
 *
 * <p>It carries vendor, model name and serial number, optionally followed by
 * a device identifier and a MAC address.</p>
 */
public record YouAreRequest(
        Unsigned16 vendorId,
        CharacterString modelName,
        CharacterString serialNumber,
        Optional<ObjectIdentifier> deviceIdentifier,
        Optional<OctetString> deviceMacAddress
) implements Encodable {

    public YouAreRequest {
        if (vendorId == null) throw new IllegalArgumentException("YouAreRequest vendorId cannot be null");
        if (modelName == null) throw new IllegalArgumentException("YouAreRequest modelName cannot be null");
        if (serialNumber == null) throw new IllegalArgumentException("YouAreRequest serialNumber cannot be null");
        if (deviceIdentifier == null) {
            throw new IllegalArgumentException("YouAreRequest deviceIdentifier cannot be null (use Optional.empty())");
        }
        if (deviceMacAddress == null) {
            throw new IllegalArgumentException("YouAreRequest deviceMacAddress cannot be null (use Optional.empty())");
        }
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        vendorId.encode(buffer);
        modelName.encode(buffer);
        serialNumber.encode(buffer);
        // With no context tags, position and application type are all decode has to tell the
        // optional values apart, so the identifier must be written before the MAC address.
        deviceIdentifier.ifPresent(oid -> oid.encode(buffer));
        deviceMacAddress.ifPresent(mac -> mac.encode(buffer));
    }

    public static YouAreRequest decode(final DecodeBuffer buffer) {
        // The three required elements are read unconditionally, in the same order that encode
        // writes them.
        Unsigned16 vendorId = Unsigned16.decode(buffer);
        CharacterString modelName = CharacterString.decode(buffer);
        CharacterString serialNumber = CharacterString.decode(buffer);

        Optional<ObjectIdentifier> deviceIdentifier = Optional.empty();
        Optional<OctetString> deviceMacAddress = Optional.empty();

        // The optional elements carry application tags, so a trailing object identifier is the
        // device identifier and an octet string after it, or alone, is the MAC address.
        if (buffer.hasRemaining() && buffer.peekTag().number() == ObjectIdentifier.APPLICATION_TAG_NUMBER) {
            deviceIdentifier = Optional.of(ObjectIdentifier.decode(buffer));
        }
        // Whatever element remains after the optional identifier is handed to OctetString.decode
        // without a tag check. For example, a body ending in an octet string with no identifier
        // yields an empty deviceIdentifier and a present deviceMacAddress.
        if (buffer.hasRemaining()) {
            deviceMacAddress = Optional.of(OctetString.decode(buffer));
        }
        // Decoded values pass through the same constructor checks as requests built by hand.
        return new YouAreRequest(vendorId, modelName, serialNumber, deviceIdentifier, deviceMacAddress);
    }
}
