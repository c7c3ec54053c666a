/*
 * Pairs a vendor identifier with a service number and rejects nulls. It also offers an int
 * constructor that wraps both values in UnsignedInteger.
 */
package io.raldenia.edge.bacnet.service;

import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

public record VendorServiceKey(
    UnsignedInteger vendorId,
    UnsignedInteger serviceNumber
) {
    public VendorServiceKey {
        if (vendorId == null) {
            throw new IllegalArgumentException("VendorServiceKey vendorId cannot be null");
        }

        if (serviceNumber == null) {
            throw new IllegalArgumentException("VendorServiceKey serviceNumber cannot be null");
        }
    }

    /**
     * This constructor delegates to the canonical constructor, so the null checks still run.
     */
    public VendorServiceKey(final int vendorId, final int serviceNumber) {
        this(new UnsignedInteger(vendorId), new UnsignedInteger(serviceNumber));
    }
}
