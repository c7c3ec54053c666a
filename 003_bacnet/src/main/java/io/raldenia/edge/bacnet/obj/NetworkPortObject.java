/*
 * Represents a network port whose configuration lives in volatile fields that are read through
 * suppliers registered in the constructor. Writes to the network number and MAC address raise the
 * private changesPending flag, which no code in this class ever clears. Reliability can be written
 * only while the port is out of service. Both health records are stamped from the injected clock
 * once, at construction. The event state starts at NORMAL and drives the in-alarm bit of
 * Status_Flags.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.type.constructed.DateTime;
import io.raldenia.edge.bacnet.type.constructed.Health;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.NetworkNumberQuality;
import io.raldenia.edge.bacnet.type.enumerated.NetworkPortCommand;
import io.raldenia.edge.bacnet.type.enumerated.NetworkType;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.ProtocolLevel;
import io.raldenia.edge.bacnet.type.enumerated.Reliability;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BacnetDate;
import io.raldenia.edge.bacnet.type.primitive.BacnetTime;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.OctetString;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Default-database representation of a {@code NETWORK_PORT} object.
 */
public class NetworkPortObject extends BacnetObject {

    private static final int STATUS_FLAGS_LENGTH = 4;
    private static final int OUT_OF_SERVICE_FLAG_INDEX = 3;
    /**
     * This constant is served as Reference_Port; no write handler is registered for that property.
     */
    private static final long REFERENCE_PORT_DEFAULT = 0x3FFFFF;

    /**
     * The clock is read only by currentDateTime, which is called while building the initial health
     * records.
     */
    private final Clock clock;
    private volatile boolean outOfService;
    private volatile Reliability reliability;
    /**
     * The inhibit flag keeps its default of false, and this class only reads it.
     */
    private volatile boolean reliabilityEvaluationInhibit;
    private final NetworkType networkType;
    private final ProtocolLevel protocolLevel;
    /**
     * The network number is 0 with quality UNKNOWN until setNetworkNumber runs.
     */
    private volatile long networkNumber;
    private volatile NetworkNumberQuality networkNumberQuality;
    private volatile OctetString macAddress;
    /**
     * The link speed stays at its default of 0 and has no write handler.
     */
    private volatile long linkSpeed;
    /**
     * Only markChangesPending writes this private flag, and it writes only true.
     */
    private volatile boolean changesPending;
    private volatile NetworkPortCommand command;
    private volatile Health currentHealth;
    private volatile Health commandValidationResult;
    private volatile EventState eventState;

    /**
     * Creates a Network Port object supporting a mandatory subset of its properties.
     */
    public NetworkPortObject(
            final int instanceNumber,
            final String objectName,
            final boolean outOfService,
            final NetworkType networkType,
            final ProtocolLevel protocolLevel,
            final OctetString macAddress,
            final Clock clock) {
        super(new ObjectIdentifier(ObjectType.NETWORK_PORT.number(), instanceNumber), objectName);
        this.outOfService = outOfService;
        this.networkType = networkType;
        this.protocolLevel = protocolLevel;
        this.macAddress = macAddress;
        this.clock = clock;
        this.reliability = Reliability.NO_FAULT_DETECTED;
        this.networkNumberQuality = NetworkNumberQuality.UNKNOWN;
        this.command = NetworkPortCommand.IDLE;
        this.eventState = EventState.NORMAL;
        // Each call reads the clock separately, so the two records share a timestamp only when the
        // clock returns the same instant both times.
        this.currentHealth = healthy();
        this.commandValidationResult = healthy();

        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.RELIABILITY, () -> reliability);
        registerProperty(
                PropertyIdentifier.RELIABILITY_EVALUATION_INHIBIT,
                () -> new BacnetBoolean(reliabilityEvaluationInhibit));
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(this.outOfService));
        registerProperty(PropertyIdentifier.NETWORK_TYPE, () -> this.networkType);
        registerProperty(PropertyIdentifier.PROTOCOL_LEVEL, () -> this.protocolLevel);
        registerProperty(PropertyIdentifier.REFERENCE_PORT, () -> new UnsignedInteger(REFERENCE_PORT_DEFAULT));
        registerProperty(PropertyIdentifier.NETWORK_NUMBER, () -> new UnsignedInteger(networkNumber));
        registerProperty(PropertyIdentifier.NETWORK_NUMBER_QUALITY, () -> networkNumberQuality);
        registerProperty(PropertyIdentifier.MAC_ADDRESS, () -> this.macAddress);
        registerProperty(PropertyIdentifier.LINK_SPEED, () -> new UnsignedInteger(linkSpeed));
        registerProperty(PropertyIdentifier.CHANGES_PENDING, () -> new BacnetBoolean(changesPending));
        registerProperty(PropertyIdentifier.COMMAND, () -> command);
        registerProperty(PropertyIdentifier.CURRENT_HEALTH, () -> currentHealth);
        registerProperty(PropertyIdentifier.COMMAND_VALIDATION_RESULT, () -> commandValidationResult);
        registerProperty(PropertyIdentifier.EVENT_STATE, this::eventState);

        // Reliability writes go through writeReliability, which enforces the out-of-service guard.
        registerWritableProperty(
                PropertyIdentifier.RELIABILITY,
                value -> writeReliability(decodeSingleValue(value, Reliability::decode)));
        // Out_Of_Service is stored directly; it neither changes reliability nor marks changes
        // pending.
        registerWritableProperty(
                PropertyIdentifier.OUT_OF_SERVICE,
                value -> this.outOfService = decodeSingleValue(value, BacnetBoolean::decode).value());
        registerWritableProperty(
                PropertyIdentifier.NETWORK_NUMBER,
                value -> setNetworkNumber(decodeSingleValue(value, UnsignedInteger::decode).value()));
        registerWritableProperty(
                PropertyIdentifier.MAC_ADDRESS,
                value -> setMacAddress(decodeSingleValue(value, OctetString::decode)));
        // The command is stored as decoded; nothing here acts on it or updates
        // Command_Validation_Result.
        registerWritableProperty(
                PropertyIdentifier.COMMAND,
                value -> this.command = decodeSingleValue(value, NetworkPortCommand::decode));
    }

    /**
     * Returns the configured network number.
     *
     * @return the network number.
     */
    public long networkNumber() {
        return networkNumber;
    }

    /**
     * Returns the port MAC address.
     *
     * @return the MAC address.
     */
    public OctetString macAddress() {
        return macAddress;
    }

    /**
     * Returns the Changes_Pending flag.
     *
     * @return true when configuration changes are pending.
     */
    public boolean changesPending() {
        return changesPending;
    }

    @Override
    public EventState eventState() {
        return eventState;
    }

    /**
     * Marks port configuration as changed.
     */
    protected void markChangesPending() {
        this.changesPending = true;
    }

    /**
     * Replaces the configured network number.
     *
     * @param value the new network number.
     */
    protected void setNetworkNumber(final long value) {
        // Any write sets the quality to CONFIGURED, including a write of 0, and marks changes as
        // pending.
        this.networkNumber = value;
        this.networkNumberQuality = NetworkNumberQuality.CONFIGURED;
        markChangesPending();
    }

    private void setMacAddress(final OctetString value) {
        this.macAddress = value;
        markChangesPending();
    }

    private void writeReliability(final Reliability value) throws ServiceException {
        // While the port is in service, writing reliability fails with WRITE_ACCESS_DENIED and the
        // stored value stays as it was.
        if (!outOfService) {
            throw new ServiceException(
                    ErrorClass.PROPERTY,
                    ErrorCode.WRITE_ACCESS_DENIED,
                    "Reliability is not writable while Out_Of_Service is false");
        }
        reliability = value;
    }

    private BitString statusFlags() {
        final boolean[] bits = new boolean[STATUS_FLAGS_LENGTH];
        // Bit 0 is set whenever the event state is not NORMAL; bits 1 and 2 are always false.
        bits[0] = eventState != EventState.NORMAL;
        bits[OUT_OF_SERVICE_FLAG_INDEX] = outOfService;
        return new BitString(bits);
    }

    private Health healthy() {
        // The timestamp is taken at the moment of the call, with a SUCCESS code and no optional
        // details.
        return new Health(currentDateTime(), ErrorClass.OBJECT, ErrorCode.SUCCESS, Optional.empty(), Optional.empty());
    }

    private DateTime currentDateTime() {
        // The instant is converted to wall-clock time in the clock's own zone and then split into
        // a BACnet date and time.
        final LocalDateTime localDateTime = clock.instant().atZone(clock.getZone()).toLocalDateTime();
        return new DateTime(
                BacnetDate.of(localDateTime.toLocalDate()),
                BacnetTime.of(localDateTime.toLocalTime()));
    }
}
