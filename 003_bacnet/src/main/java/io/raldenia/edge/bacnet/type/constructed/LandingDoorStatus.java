/*
 * Encodes and decodes a list of landing doors, each a floor number (tag 0) paired with a door
 * status (tag 1), with the whole list bracketed by opening and closing context tag 0. The outer
 * record keeps an immutable copy of the list; each nested LandingDoor handles its own two fields
 * while the outer decode drives the loop over them.
 */
package io.raldenia.edge.bacnet.type.constructed;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;
import io.raldenia.edge.bacnet.type.primitive.Unsigned8;

import java.util.ArrayList;
import java.util.List;

/**
 * LandingDoorStatus — one or more landing-door statuses for the hoistway.
 *
 * <pre>
 * LandingDoorStatus ::= SEQUENCE {
 *     landing-doors [0] SEQUENCE OF LandingDoor
 * }
 *
 * LandingDoor ::= SEQUENCE {
 *     floor-number [0] Unsigned8,
 *     door-status  [1] BACnetLiftCarDoorStatus
 * }
 * </pre>
 */
public record LandingDoorStatus(List<LandingDoorStatus.LandingDoor> landingDoors) implements Encodable {

    private static final int LIST_TAG = 0;

    public LandingDoorStatus {
        if (landingDoors == null) {
            throw new IllegalArgumentException("landingDoors cannot be null");
        }
        // Copying makes the record independent of the caller's list and unmodifiable; a null
        // element fails here with NullPointerException, and an empty list is allowed and encodes
        // as just the opening and closing tags.
        landingDoors = List.copyOf(landingDoors);
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        buffer.writeOpeningTag(LIST_TAG);
        SequenceOf.encode(buffer, landingDoors);
        buffer.writeClosingTag(LIST_TAG);
    }

    public static LandingDoorStatus decode(final DecodeBuffer buffer) {
        ConstructedTags.requireOpeningTag(buffer, LIST_TAG);
        final List<LandingDoor> landingDoors = new ArrayList<>();
        // Elements carry no separators, so the loop stops only at the closing tag; each pass
        // consumes exactly one floor-number and door-status pair.
        while (!buffer.peekTag().closing()) {
            landingDoors.add(LandingDoor.decode(buffer));
        }
        ConstructedTags.requireClosingTag(buffer, LIST_TAG);
        return new LandingDoorStatus(landingDoors);
    }

    /** LandingDoor ::= SEQUENCE { floor-number [0] Unsigned8, door-status [1] BACnetLiftCarDoorStatus } */
    public record LandingDoor(Unsigned8 floorNumber, Enumerated doorStatus) implements Encodable {

        private static final int FLOOR_NUMBER_TAG = 0;
        private static final int DOOR_STATUS_TAG = 1;

        public LandingDoor {
            if (floorNumber == null || doorStatus == null) {
                throw new IllegalArgumentException("fields cannot be null");
            }
        }

        @Override
        public void encode(final EncodeBuffer buffer) {
            floorNumber.encode(buffer, FLOOR_NUMBER_TAG);
            doorStatus.encode(buffer, DOOR_STATUS_TAG);
        }

        /**
         * Fixed order with no peeking: tag 0 must come before tag 1.
         */
        public static LandingDoor decode(final DecodeBuffer buffer) {
            final Unsigned8 floorNumber = Unsigned8.decode(buffer, FLOOR_NUMBER_TAG);
            final Enumerated doorStatus = Enumerated.decode(buffer, DOOR_STATUS_TAG);
            return new LandingDoor(floorNumber, doorStatus);
        }
    }
}
