/*
 * Reads trend log records from remote BACnet devices with the ReadRange service on the LOG_BUFFER
 * property. The public overloads take a RemoteDevice or an Address, plus either a Range or a start
 * position and count. All of them lead to a private readTrendLog that builds the request, sends it
 * through LocalDevice and decodes the ReadRangeAck. toTrendLogReadResult then splits the ack's
 * item data into LogRecord entries. readTrendLogMultiple starts one such read per trend log and
 * gathers the results into a list in input order.
 */
package io.raldenia.edge.bacnet.client;

import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.service.acknowledgement.ReadRangeAck;
import io.raldenia.edge.bacnet.service.confirmed.ReadRangeRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.LogRecord;
import io.raldenia.edge.bacnet.type.constructed.Range;
import io.raldenia.edge.bacnet.type.constructed.SequenceOf;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** BACnet trend log (`ReadRange`) helpers. */
public final class TrendLogManager {
    private static final Logger log = LoggerFactory.getLogger(TrendLogManager.class);

    /**
     * Transport for every ReadRange request, fixed at construction and required non-null.
     */
    private final LocalDevice localDevice;

    public TrendLogManager(final LocalDevice localDevice) {
        this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
    }

    public CompletableFuture<TrendLogReadResult> readTrendLog(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier trendLog,
            final Range range
    ) {
        return readTrendLog(requireAddress(remoteDevice), trendLog, range);
    }

    public CompletableFuture<TrendLogReadResult> readTrendLog(
            final Address destination,
            final ObjectIdentifier trendLog,
            final Range range
    ) {
        // Wraps the Range in Optional.of, so every request from the public methods carries a
        // range; a null range throws NullPointerException first.
        return readTrendLog(destination, trendLog, Optional.of(Objects.requireNonNull(range, "range")));
    }

    public CompletableFuture<TrendLogReadResult> readTrendLog(
            final RemoteDevice remoteDevice,
            final ObjectIdentifier trendLog,
            final long startPosition,
            final long count
    ) {
        // The two longs go to Range.byPosition unchanged, and the result is read like any other
        // Range.
        return readTrendLog(requireAddress(remoteDevice), trendLog, Range.byPosition(startPosition, count));
    }

    public CompletableFuture<TrendLogReadResult> readTrendLog(
            final Address destination,
            final ObjectIdentifier trendLog,
            final long startPosition,
            final long count
    ) {
        return readTrendLog(destination, trendLog, Range.byPosition(startPosition, count));
    }

    public CompletableFuture<List<TrendLogReadResult>> readTrendLogMultiple(
            final RemoteDevice remoteDevice,
            final List<ObjectIdentifier> trendLogs,
            final Range range
    ) {
        return readTrendLogMultiple(requireAddress(remoteDevice), trendLogs, range);
    }

    public CompletableFuture<List<TrendLogReadResult>> readTrendLogMultiple(
            final Address destination,
            final List<ObjectIdentifier> trendLogs,
            final Range range
    ) {
        // Null arguments are rejected before any request is started.
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(trendLogs, "trendLogs");
        Objects.requireNonNull(range, "range");

        List<CompletableFuture<TrendLogReadResult>> futures = new ArrayList<>(trendLogs.size());
        // Every read is started before any is awaited, so the requests run concurrently, and a
        // duplicate identifier gets its own request and its own entry. A null element throws
        // NullPointerException from this loop after the requests for earlier elements have already
        // been sent.
        for (ObjectIdentifier trendLog : trendLogs) {
            futures.add(readTrendLog(destination, trendLog, range));
        }
        // allOf completes only when every read has finished, and if any read fails the combined
        // future fails with no partial list. By then join cannot block, and mapping the futures
        // list in order keeps results aligned with trendLogs. An empty list gives an already
        // completed allOf and an empty result.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> futures.stream().map(CompletableFuture::join).toList());
    }

    private CompletableFuture<TrendLogReadResult> readTrendLog(
            final Address destination,
            final ObjectIdentifier trendLog,
            final Optional<Range> range
    ) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(trendLog, "trendLog");

        // The property is always LOG_BUFFER; the Optional before the range is left empty.
        ReadRangeRequest request = new ReadRangeRequest(
                trendLog,
                PropertyIdentifier.LOG_BUFFER,
                Optional.empty(),
                range
        );

        CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
                destination,
                ConfirmedServiceChoice.READ_RANGE.number(),
                Encodings.encode(request)
        );
        // The ack is decoded first and only then split into records, so a failure at either step
        // fails the returned future.
        return ApduResponses.mapComplexAck(response, ConfirmedServiceChoice.READ_RANGE.number(), ReadRangeAck::decode)
                .thenApply(this::toTrendLogReadResult);
    }

    /**
     * Decodes the ack's item data with SequenceOf.decodeRemaining and LogRecord::decode. The
     * result holds the ack itself beside the records, so callers get both the raw acknowledgement
     * and the decoded entries.
     */
    private TrendLogReadResult toTrendLogReadResult(final ReadRangeAck ack) {
        List<LogRecord> records = SequenceOf.decodeRemaining(
                DecodeBuffer.wrap(ack.itemData()),
                LogRecord::decode
        );
        return new TrendLogReadResult(ack, records);
    }

    /**
     * Returns the address stored on the device; only a null device is rejected here.
     */
    private static Address requireAddress(final RemoteDevice remoteDevice) {
        Objects.requireNonNull(remoteDevice, "remoteDevice");
        return remoteDevice.address();
    }
}
