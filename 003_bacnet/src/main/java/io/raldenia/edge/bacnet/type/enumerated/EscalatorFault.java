package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BACnet {@code EscalatorFault} enumerated type.
 *
 * <p>Numbers without a named constant surface through
 * {@link EscalatorFault#valueOf(int)} as unnamed instances when received from the wire;
 * the decoder accepts every value the wire delivers.</p>
 */
public final class EscalatorFault implements Encodable, EnumeratedValue {

    /**
     * Must stay above the constants, since register writes into this map while the static
     * initializers run in textual order.
     */
    private static final Map<Integer, EscalatorFault> BY_NUMBER = new ConcurrentHashMap<>();

    public static final EscalatorFault CONTROLLER_FAULT = register(0, "controller-fault");
    public static final EscalatorFault DRIVE_AND_MOTOR_FAULT = register(1, "drive-and-motor-fault");
    public static final EscalatorFault MECHANICAL_COMPONENT_FAULT = register(2, "mechanical-component-fault");
    public static final EscalatorFault OVERSPEED_FAULT = register(3, "overspeed-fault");
    public static final EscalatorFault POWER_SUPPLY_FAULT = register(4, "power-supply-fault");
    public static final EscalatorFault SAFETY_DEVICE_FAULT = register(5, "safety-device-fault");
    public static final EscalatorFault CONTROLLER_SUPPLY_FAULT = register(6, "controller-supply-fault");
    public static final EscalatorFault DRIVE_TEMPERATURE_EXCEEDED = register(7, "drive-temperature-exceeded");
    public static final EscalatorFault COMB_PLATE_FAULT = register(8, "comb-plate-fault");

    private final int number;
    private final String bacnetName;

    private EscalatorFault(final int number, final String bacnetName) {
        this.number = number;
        this.bacnetName = bacnetName;
    }

    /**
     * A repeated number would replace the earlier entry, and valueOf would then return only the
     * later constant, so keep numbers unique.
     */
    private static EscalatorFault register(final int number, final String bacnetName) {
        final EscalatorFault value = new EscalatorFault(number, bacnetName);
        BY_NUMBER.put(number, value);
        return value;
    }

    /**
     * Resolve a number to a named constant. This method never returns null
     * and never throws. Numbers without a named constant in this class are
     * returned as a new instance whose {@link #bacnetName()} carries the numeric form.
     */
    public static EscalatorFault valueOf(final int number) {
        final EscalatorFault known = BY_NUMBER.get(number);
        // The fallback instance is not stored, so wire values never grow the map. valueOf(9)
        // returns a new object named "unnamed-value-9" on each call, and since equals is not
        // overridden here, two such results are never equal.
        return known != null ? known : new EscalatorFault(number, "unnamed-value-" + number);
    }

    @Override
    public int number() {
        return number;
    }

    @Override
    public String bacnetName() {
        return bacnetName;
    }

    @Override
    public void encode(final EncodeBuffer buffer) {
        new Enumerated(number).encode(buffer);
    }

    /**
     * This is the context-tagged form for fields inside constructed data. The tag number given
     * here must match the one passed to decode on the receiving side.
     */
    public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
        new Enumerated(number).encode(buffer, contextTagNumber);
    }

    public static EscalatorFault decode(final DecodeBuffer buffer) {
        return valueOf((int) Enumerated.decode(buffer).value());
    }

    public static EscalatorFault decode(final DecodeBuffer buffer, final int contextTagNumber) {
        return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
    }

    @Override
    public String toString() {
        return bacnetName;
    }
}
