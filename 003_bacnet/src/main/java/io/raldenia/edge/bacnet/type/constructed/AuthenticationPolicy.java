/*
 * Encodes and decodes an authentication policy: a list of credential-input entries bracketed by
 * context tag 0, then a context-tagged boolean [1] and a timeout [2]. The nested Policy record
 * writes each entry as a device reference [0] and an index [1]. The outer encode loops over the
 * entries between the bracket tags, and decode hands Policy::decode to SequenceOf.decodeBracketed
 * to read the entries up to the closing bracket. The overloads that take a tag number add an outer
 * bracket of that number around the whole sequence.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.util.List;

/**
 * Authentication Policy SEQUENCE: a bracketed list of credential-data-input
 * policies [0], the order-enforced flag [1] and a timeout [2].
 */
public record AuthenticationPolicy(
        List<Policy> policy,
        boolean orderEnforced,
        UnsignedInteger timeout
) implements Encodable {

    /**
     * These tag numbers are shared by encode and decode, so changing one side without the other
     * breaks round trips.
     */
    private static final int POLICY_TAG = 0;
    private static final int ORDER_ENFORCED_TAG = 1;
    private static final int TIMEOUT_TAG = 2;

    public AuthenticationPolicy {
        if (policy == null || timeout == null) {
            throw new IllegalArgumentException("fields cannot be null");
        }
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null
        // element, so later changes to the caller's list do not reach the record.
        policy = List.copyOf(policy);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        // The bracket is written even when the list has no entries, giving opening tag 0 directly
        // followed by closing tag 0.
        buffer.writeOpeningTag(POLICY_TAG);
        for (Policy element : policy) {
            element.encode(buffer);
        }
        buffer.writeClosingTag(POLICY_TAG);
        // The primitive boolean is wrapped in a BacnetBoolean only to reuse its context-tagged
        // encoding; decode unwraps it again with value().
        new BacnetBoolean(orderEnforced).encode(buffer, ORDER_ENFORCED_TAG);
        timeout.encode(buffer, TIMEOUT_TAG);
    }

    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        buffer.writeOpeningTag(contextTagNumber);
        encode(buffer);
        buffer.writeClosingTag(contextTagNumber);
    }

    public static AuthenticationPolicy decode(final DecodeBuffer buffer) {
        List<Policy> policy = SequenceOf.decodeBracketed(buffer, POLICY_TAG, Policy::decode);
        boolean orderEnforced = BacnetBoolean.decode(buffer, ORDER_ENFORCED_TAG).value();
        UnsignedInteger timeout = UnsignedInteger.decode(buffer, TIMEOUT_TAG);
        return new AuthenticationPolicy(policy, orderEnforced, timeout);
    }

    public static AuthenticationPolicy decode(final DecodeBuffer buffer, final int contextTagNumber) {
        ConstructedTags.requireOpeningTag(buffer, contextTagNumber);
        AuthenticationPolicy value = decode(buffer);
        ConstructedTags.requireClosingTag(buffer, contextTagNumber);
        return value;
    }

    /**
     * A single credential-data-input entry in the authentication policy.
     */
    public record Policy(DeviceObjectReference credentialDataInput, UnsignedInteger index) implements Encodable {

        private static final int CREDENTIAL_DATA_INPUT_TAG = 0;
        private static final int INDEX_TAG = 1;

        public Policy {
            if (credentialDataInput == null || index == null) {
                throw new IllegalArgumentException("fields cannot be null");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            credentialDataInput.encode(buffer, CREDENTIAL_DATA_INPUT_TAG);
            index.encode(buffer, INDEX_TAG);
        }

        /**
         * Reads the two tagged fields in the order encode writes them, and each decode call
         * expects its own tag number next. This is the element reader that the outer decode passes
         * to decodeBracketed.
         */
        public static Policy decode(final DecodeBuffer buffer) {
            DeviceObjectReference credentialDataInput =
                    DeviceObjectReference.decode(buffer, CREDENTIAL_DATA_INPUT_TAG);
            UnsignedInteger index = UnsignedInteger.decode(buffer, INDEX_TAG);
            return new Policy(credentialDataInput, index);
        }
    }
}
