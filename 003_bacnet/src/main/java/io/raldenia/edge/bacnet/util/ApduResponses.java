/*
 * Turns the reply to a confirmed BACnet request into either a result or a BacnetException.
 * mapComplexAck and expectSimpleAck add a thenApply stage to the pending response future. Inside
 * that stage, a pattern switch accepts only the expected acknowledgement type with the matching
 * service choice. ErrorApdu, RejectApdu and AbortApdu go through the toException overloads, so all
 * three failure kinds surface as BacnetException. The class keeps no state, so every helper can be
 * called from any stage or thread.
 */
package io.raldenia.edge.bacnet.util;

import io.raldenia.edge.bacnet.apdu.AbortApdu;
import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.apdu.ErrorApdu;
import io.raldenia.edge.bacnet.apdu.RejectApdu;
import io.raldenia.edge.bacnet.apdu.SimpleAckApdu;
import io.raldenia.edge.bacnet.exception.BacnetException;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Maps BACnet application PDU responses (the {@link Apdu} returned by the
 * underlying stack) to either a typed ACK structure or a {@link BacnetException}.
 *
 * <p>Error, Reject, and Abort APDUs all collapse into {@link BacnetException}.
 * Callers that need to react to specific error codes can catch
 * {@code BacnetException} and inspect its message.
 */
public final class ApduResponses {

    /**
     * The private constructor stops instantiation, so the class only offers static helpers.
     */
    private ApduResponses() {}

    /**
     * Map a {@link ComplexAckApdu} response into a typed payload by decoding the
     * service-parameters blob with the supplied decoder. Throws on Error/Reject/
     * Abort or unexpected PDU types.
     */
    public static <T> CompletableFuture<T> mapComplexAck(final CompletableFuture<Apdu> response,
                                                          final int expectedServiceChoice,
                                                          final Function<DecodeBuffer, T> decoder) {
        // Anything thrown inside this lambda completes the returned future exceptionally, wrapped
        // in a CompletionException, and that includes exceptions from the decoder. A null apdu
        // makes the pattern switch throw NullPointerException.
        return response.thenApply(apdu -> switch (apdu) {
            case ComplexAckApdu complex -> {
                // The check is made before decoding, so a payload meant for one service is never
                // handed to another service's decoder.
                if (complex.serviceChoice() != expectedServiceChoice) {
                    throw new BacnetException("Expected service choice "
                            + ConfirmedServiceChoice.valueOf(expectedServiceChoice).bacnetName()
                            + " but got "
                            + ConfirmedServiceChoice.valueOf(complex.serviceChoice()).bacnetName());
                }
                // Only the service-parameters bytes are wrapped for decoding. Whatever the decoder
                // returns becomes the future's value.
                yield decoder.apply(DecodeBuffer.wrap(complex.serviceParameters()));
            }
            // A SimpleACK carries no parameters to decode, so getting one where a ComplexACK was
            // expected counts as a failure.
            case SimpleAckApdu simple -> throw new BacnetException(
                    "Unexpected SimpleACK for service "
                            + ConfirmedServiceChoice.valueOf(expectedServiceChoice).bacnetName()
                            + ": " + simple);
            case ErrorApdu error -> throw toException(error);
            case RejectApdu reject -> throw toException(reject);
            case AbortApdu abort -> throw toException(abort);
            // This catches every other APDU type. The message reports its pduType so the
            // unexpected kind can be identified.
            default -> throw new BacnetException(
                    "Unexpected APDU for confirmed request: " + apdu.pduType());
        });
    }

    /** Validate a SimpleACK response; throws on error/reject/abort. */
    public static CompletableFuture<Void> expectSimpleAck(final CompletableFuture<Apdu> response,
                                                           final int expectedServiceChoice) {
        // requireSimpleAck returns null, so on success the future completes with a null Void.
        return response.thenApply(apdu -> requireSimpleAck(apdu, expectedServiceChoice));
    }

    /**
     * This is the synchronous form of expectSimpleAck's check. Because it returns Void, it can be
     * passed straight to thenApply or called directly on an APDU that is already in hand.
     */
    public static Void requireSimpleAck(final Apdu apdu, final int expectedServiceChoice) {
        switch (apdu) {
            case SimpleAckApdu simple -> {
                if (simple.serviceChoice() != expectedServiceChoice) {
                    throw new BacnetException("Expected service choice "
                            + ConfirmedServiceChoice.valueOf(expectedServiceChoice).bacnetName()
                            + " but got "
                            + ConfirmedServiceChoice.valueOf(simple.serviceChoice()).bacnetName());
                }
                return null;
            }
            case ErrorApdu error -> throw toException(error);
            case RejectApdu reject -> throw toException(reject);
            case AbortApdu abort -> throw toException(abort);
            default -> throw new BacnetException(
                    "Unexpected APDU for simple-ack request: " + apdu.pduType());
        }
    }

    /** Validate a SimpleACK response without checking its service choice. */
    public static Void requireSimpleAck(final Apdu apdu) {
        // This variant accepts a SimpleACK for any service and rejects every other type in the
        // same way as the checked variant.
        switch (apdu) {
            case SimpleAckApdu ignored -> {
                return null;
            }
            case ErrorApdu error -> throw toException(error);
            case RejectApdu reject -> throw toException(reject);
            case AbortApdu abort -> throw toException(abort);
            default -> throw new BacnetException(
                    "Unexpected APDU for simple-ack request: " + apdu.pduType());
        }
    }

    /**
     * The errorChoice value is looked up as a ConfirmedServiceChoice to name the failed service,
     * then errorClass and errorCode are appended.
     */
    public static BacnetException toException(final ErrorApdu error) {
        return new BacnetException("BACnet error for service "
                + ConfirmedServiceChoice.valueOf(error.errorChoice()).bacnetName()
                + ": " + error.errorClass().bacnetName()
                + " / " + error.errorCode().bacnetName());
    }

    public static BacnetException toException(final RejectApdu reject) {
        // The message is built from the invoke id and the reject reason.
        return new BacnetException("BACnet reject for invoke "
                + reject.invokeId() + ": " + reject.reason().bacnetName());
    }

    public static BacnetException toException(final AbortApdu abort) {
        // sentByServer decides whether the message is tagged "(server)" or "(client)".
        return new BacnetException("BACnet abort for invoke "
                + abort.invokeId() + (abort.sentByServer() ? " (server)" : " (client)")
                + ": " + abort.reason().bacnetName());
    }
}
