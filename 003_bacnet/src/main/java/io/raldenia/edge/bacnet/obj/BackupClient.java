package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.apdu.AbortApdu;
import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.apdu.ErrorApdu;
import io.raldenia.edge.bacnet.apdu.RejectApdu;
import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.client.PropertyManager;
import io.raldenia.edge.bacnet.client.RemoteDeviceCache;
import io.raldenia.edge.bacnet.exception.BacnetException;
import io.raldenia.edge.bacnet.exception.BacnetTimeoutException;
import io.raldenia.edge.bacnet.service.acknowledgement.AtomicReadFileAck;
import io.raldenia.edge.bacnet.service.confirmed.AtomicReadFileRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReinitializeDeviceRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoIsRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.SequenceOf;
import io.raldenia.edge.bacnet.type.enumerated.BackupState;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.FileAccessMethod;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.ReinitializedStateOfDevice;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Orchestrates a BACnet backup against a remote device, entirely asynchronously.
///
/// The target device is taken from the cache, or found by broadcasting Who-Is and polling
/// the cache. The backup flow then is:
/// ```
///   [1] ReinitializeDevice(START_BACKUP)
///   [2] Wait for remote Backup_And_Restore_State == PERFORMING_A_BACKUP
///   [3] Read remote Backup_Preparation_Time        - optional wait (seconds)
///   [4] Read remote Configuration_Files            - list of file object IDs
///   [5] For each file, read File_Access_Method     - must be STREAM_ACCESS
///   [6] For each file, loop AtomicReadFile starting at 0, appending the octets
///   [7] ReinitializeDevice(END_BACKUP)
/// ```
/// For each downloaded file, a single `<saveDir>/device-<deviceInstance>-file-<fileInstance>` file is written.
///
/// Record-access files are not supported.
///
/// If any step fails, `ReinitializeDevice(END_BACKUP)` is still sent (its own failure is ignored)
/// and the original failure is reported.
public class BackupClient {

  private static final Logger log = LoggerFactory.getLogger(BackupClient.class);

  private static final int DEFAULT_MAX_OCTETS_PER_REQUEST = 128;
  private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
  /**
   * This interval is shared by the I-Am polling and the Backup_And_Restore_State polling.
   */
  private static final long POLL_INTERVAL_MILLIS = 100L;
  /// Octets reserved for protocol headers when sizing `AtomicReadFile` chunks
  /// against the remote device's `maxApduLengthAccepted`.
  private static final int APDU_OVERHEAD = 30;
  /// Template for generated file names; placeholders: device instance, file instance.
  private static final String LOCAL_FILE_NAME_TEMPLATE = "device-%d-file-%d";

  private final LocalDevice localDevice;
  private final RemoteDeviceCache remoteDeviceCache;
  private final PropertyManager propertyManager;
  private final int targetDeviceId;
  private final Optional<String> password;
  private final Clock clock;
  private final int maxOctetsPerRequest;
  private final Duration defaultTimeout;

  /// Create a new backup client.
  ///
  /// @param localDevice    the local BACnet device used to send requests
  /// @param targetDeviceId the remote device instance to back up
  /// @param password       optional password sent with `ReinitializeDevice`; may be `null`
  public BackupClient(final LocalDevice localDevice,
                      final RemoteDeviceCache remoteDeviceCache,
                      final int targetDeviceId,
                      final String password) {
    this(localDevice, remoteDeviceCache, targetDeviceId, password, Clock.systemUTC(),
        DEFAULT_MAX_OCTETS_PER_REQUEST, DEFAULT_TIMEOUT);
  }

  /// Create a new backup client with an injectable {@link Clock}.
  public BackupClient(final LocalDevice localDevice,
                      final RemoteDeviceCache remoteDeviceCache,
                      final int targetDeviceId,
                      final String password,
                      final Clock clock) {
    this(localDevice, remoteDeviceCache, targetDeviceId, password, clock,
        DEFAULT_MAX_OCTETS_PER_REQUEST, DEFAULT_TIMEOUT);
  }

  /// Create a new backup client with full control over the clock, chunk size, and default timeout.
  ///
  /// @param localDevice        the local BACnet device used to send requests
  /// @param targetDeviceId     the remote device instance to back up
  /// @param password           optional password; may be `null`
  /// @param clock              source of time for polling and timeouts
  /// @param maxOctetsPerRequest cap on `requestedOctetCount` in `AtomicReadFile` requests
  ///                           (further capped by the remote device's
  ///                           `maxApduLengthAccepted`)
  /// @param defaultTimeout     default timeout applied when `begin(Path)` is used
  public BackupClient(final LocalDevice localDevice,
                      final RemoteDeviceCache remoteDeviceCache,
                      final int targetDeviceId,
                      final String password,
                      final Clock clock,
                      final int maxOctetsPerRequest,
                      final Duration defaultTimeout) {
    this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
    this.remoteDeviceCache = Objects.requireNonNull(remoteDeviceCache, "remoteDeviceCache");
    // Every property read from this client goes through this one manager, built over the same
    // local device.
    this.propertyManager = new PropertyManager(localDevice);
    this.targetDeviceId = targetDeviceId;
    // A null password becomes an empty Optional that is passed to every ReinitializeDevice
    // request.
    this.password = Optional.ofNullable(password);
    this.clock = Objects.requireNonNull(clock, "clock");
    this.maxOctetsPerRequest = maxOctetsPerRequest;
    this.defaultTimeout = Objects.requireNonNull(defaultTimeout, "defaultTimeout");
  }

  /// Execute the backup flow and bind the result to a {@link CompletableFuture}.
  ///
  /// This is the typical entry point. The returned future completes with the
  /// paths of every file written under `saveDir`, in the order they
  /// were copied.
  ///
  /// @param saveDir destination directory; created if missing
  /// @return future of saved file paths, or an exception if any step failed
  public CompletableFuture<List<Path>> begin(final Path saveDir) {
    return begin(saveDir, defaultTimeout);
  }

  /// Execute the backup flow with an explicit timeout.
  ///
  /// @param saveDir destination directory; created if missing
  /// @param timeout upper bound on resolving the device and on waiting for the backup state
  /// @return future of saved file paths
  public CompletableFuture<List<Path>> begin(final Path saveDir, final Duration timeout) {
    Objects.requireNonNull(saveDir, "saveDir");
    Objects.requireNonNull(timeout, "timeout");
    try {
      // The directory is created synchronously before any request is sent, so an unusable
      // directory fails without contacting the device.
      Files.createDirectories(saveDir);
    } catch (IOException e) {
      return CompletableFuture.failedFuture(e);
    }

    final ObjectIdentifier deviceIdentifier =
        new ObjectIdentifier(ObjectType.DEVICE.number(), targetDeviceId);
    return resolveRemoteDevice(deviceIdentifier, timeout)
        .thenCompose(remoteDevice -> runBackup(remoteDevice, saveDir, timeout))
        .exceptionallyCompose(ex -> {
          // Strip CompletionException wrapping and surface the real cause to callers.
          Throwable cause = unwrap(ex);
          // This also covers failures during device resolution, which happen before runBackup's
          // own handler exists.
          return CompletableFuture.failedFuture(wrapForFuture(cause));
        });
  }

  ////
  // ----- Backup flow -------------------------------------------------------
  ////

  private CompletableFuture<List<Path>> runBackup(final RemoteDevice remoteDevice,
                                                  final Path saveDir,
                                                  final Duration timeout) {
    // Steps run strictly one after another, and each record carries the device into the next step.
    // The trailing handler sends END_BACKUP on any failure, including a failed START_BACKUP or a
    // failed END_BACKUP on the success path. It drops that send's own error so the first cause is
    // what callers see.
    return sendReinitialize(remoteDevice, ReinitializedStateOfDevice.START_BACKUP)
        .thenCompose(v -> waitForBackupState(remoteDevice, BackupState.PERFORMING_A_BACKUP, timeout))
        .thenCompose(v -> readBackupPreparationTime(remoteDevice))
        .thenCompose(delayAndDevice -> delayMillis(delayAndDevice.delayMillis)
            .thenApply(v -> delayAndDevice.remoteDevice))
        .thenCompose(this::readConfigurationFiles)
        .thenCompose(filesAndDevice -> copyFiles(filesAndDevice.remoteDevice, filesAndDevice.files, saveDir))
        .thenCompose(pathsAndDevice -> sendReinitialize(pathsAndDevice.remoteDevice, ReinitializedStateOfDevice.END_BACKUP)
            .thenApply(v -> pathsAndDevice.paths))
        .exceptionallyCompose(ex -> sendReinitialize(remoteDevice, ReinitializedStateOfDevice.END_BACKUP)
            .exceptionally(endEx -> null)
            .thenCompose(v -> CompletableFuture.failedFuture(wrapForFuture(unwrap(ex)))));
  }

  ////
  // ----- Remote device resolution ------------------------------------------
  ////

  /// Look up the target device in the local cache, or broadcast Who-Is and poll.
  private CompletableFuture<RemoteDevice> resolveRemoteDevice(final ObjectIdentifier deviceIdentifier,
                                                              final Duration timeout) {
    // A cache hit skips the Who-Is broadcast entirely.
    final Optional<RemoteDevice> cached = remoteDeviceCache.lookup(deviceIdentifier);
    if (cached.isPresent()) {
      return CompletableFuture.completedFuture(cached.get());
    }
    // Who-Is uses the same low and high limit, so only the target instance should answer. It is
    // sent once, and polling then waits for the device to appear in the cache.
    final WhoIsRequest request = WhoIsRequest.range(targetDeviceId, targetDeviceId);
    localDevice.sendUnconfirmedRequest(Address.GLOBAL_BROADCAST, UnconfirmedServiceChoice.WHO_IS.number(),
        Encodings.encode(request));
    // The deadline is fixed once here, so all later polls share one time budget.
    return pollForRemoteDevice(deviceIdentifier, clock.instant().plus(timeout));
  }

  private CompletableFuture<RemoteDevice> pollForRemoteDevice(final ObjectIdentifier deviceIdentifier,
                                                              final Instant deadline) {
    final Optional<RemoteDevice> cached = remoteDeviceCache.lookup(deviceIdentifier);
    if (cached.isPresent()) {
      return CompletableFuture.completedFuture(cached.get());
    }
    // The cache is checked before the deadline, so a device that appears right at the deadline
    // still resolves. Failure comes only once the clock is strictly past it.
    if (clock.instant().isAfter(deadline)) {
      return CompletableFuture.failedFuture(new BacnetTimeoutException(
          "Timed out waiting for I-Am from device " + targetDeviceId));
    }
    final long remaining = Duration.between(clock.instant(), deadline).toMillis();
    // The wait is capped by the time left and never negative. The clock is read again after the
    // deadline check, so max(0) covers time passing in between. Example: 40 ms left gives a 40 ms
    // wait instead of 100.
    final long delay = Math.min(POLL_INTERVAL_MILLIS, Math.max(0, remaining));
    return delayMillis(delay).thenCompose(v -> pollForRemoteDevice(deviceIdentifier, deadline));
  }

  ////
  // ----- ReinitializeDevice ------------------------------------------------
  ////

  private CompletableFuture<Void> sendReinitialize(final RemoteDevice remoteDevice,
                                                   final ReinitializedStateOfDevice state) {
    final ReinitializeDeviceRequest request =
        new ReinitializeDeviceRequest(state, password);
    final CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
        remoteDevice.address(), ConfirmedServiceChoice.REINITIALIZE_DEVICE.number(),
        Encodings.encode(request));
    return response.thenApply(apdu -> {
      // An exception from this check fails the returned future, which aborts the flow and triggers
      // the END_BACKUP clean-up.
      ApduResponses.requireSimpleAck(apdu, ConfirmedServiceChoice.REINITIALIZE_DEVICE.number());
      return null;
    });
  }

  ////
  // ----- Backup_State polling ----------------------------------------------
  ////

  private CompletableFuture<BackupState> waitForBackupState(final RemoteDevice remoteDevice,
                                                            final BackupState expected,
                                                            final Duration timeout) {
    return pollBackupState(remoteDevice, state -> state == expected,
        clock.instant().plus(timeout));
  }

  private CompletableFuture<BackupState> pollBackupState(final RemoteDevice remoteDevice,
                                                         final Predicate<BackupState> predicate,
                                                         final Instant deadline) {
    return readBackupState(remoteDevice).thenCompose(state -> {
      if (predicate.test(state)) {
        return CompletableFuture.completedFuture(state);
      }
      // A failure state ends polling at once instead of running on to the deadline.
      if (state == BackupState.BACKUP_FAILURE || state == BackupState.RESTORE_FAILURE) {
        return CompletableFuture.failedFuture(new BacnetException(
            "Device " + targetDeviceId + " reported backup/restore failure: " + state));
      }
      // The state is always read at least once, even with a zero timeout.
      if (clock.instant().isAfter(deadline)) {
        return CompletableFuture.failedFuture(new BacnetTimeoutException(
            "Timed out waiting for backup state; last seen " + state));
      }
      final long remaining = Duration.between(clock.instant(), deadline).toMillis();
      final long delay = Math.min(POLL_INTERVAL_MILLIS, Math.max(0, remaining));
      return delayMillis(delay).thenCompose(v -> pollBackupState(remoteDevice, predicate, deadline));
    });
  }

  private CompletableFuture<BackupState> readBackupState(final RemoteDevice remoteDevice) {
    final ObjectIdentifier deviceIdentifier =
        new ObjectIdentifier(ObjectType.DEVICE.number(), targetDeviceId);
    return propertyManager.readProperty(remoteDevice.address(),
        deviceIdentifier, PropertyIdentifier.BACKUP_AND_RESTORE_STATE)
        .thenApply(ack -> BackupState.decode(DecodeBuffer.wrap(ack.propertyValue())));
  }

  ////
  // ----- Backup_Preparation_Time (optional) --------------------------------
  ////

  /// @param delayMillis  wait time; 0 means no remote preparation delay
  /// @param remoteDevice target device
  private record DelayAndRemoteDevice(long delayMillis, RemoteDevice remoteDevice) {}

  /// Reads Backup_Preparation_Time. Any error on the read (timeout, reject, etc.) is treated as "no delay reported".
  private CompletableFuture<DelayAndRemoteDevice> readBackupPreparationTime(final RemoteDevice remoteDevice) {
    final ObjectIdentifier deviceIdentifier =
        new ObjectIdentifier(ObjectType.DEVICE.number(), targetDeviceId);
    return propertyManager.readProperty(remoteDevice.address(),
        deviceIdentifier, PropertyIdentifier.BACKUP_PREPARATION_TIME)
        .handle((ack, ex) -> {
          if (ex == null) {
            return UnsignedInteger.decode(DecodeBuffer.wrap(ack.propertyValue())).value();
          }
          log.debug("Could not read Backup_Preparation_Time from device {}: {}",
              targetDeviceId, ex.getMessage());
          return 0L;
        })
        .thenApply(seconds -> new DelayAndRemoteDevice(seconds * 1000L, remoteDevice));
  }

  ////
  // ----- Configuration_Files -----------------------------------------------
  ////

  private record FilesAndRemoteDevice(List<ObjectIdentifier> files, RemoteDevice remoteDevice) {}

  private CompletableFuture<FilesAndRemoteDevice> readConfigurationFiles(final RemoteDevice remoteDevice) {
    final ObjectIdentifier deviceIdentifier =
        new ObjectIdentifier(ObjectType.DEVICE.number(), targetDeviceId);
    return propertyManager.readProperty(remoteDevice.address(),
        deviceIdentifier, PropertyIdentifier.CONFIGURATION_FILES)
        .thenApply(ack -> SequenceOf.decodeRemaining(DecodeBuffer.wrap(ack.propertyValue()),
            ObjectIdentifier::decode))
        .thenApply(files -> new FilesAndRemoteDevice(files, remoteDevice));
  }

  ////
  // ----- File copy ---------------------------------------------------------
  ////

  private record PathsAndRemoteDevice(List<Path> paths, RemoteDevice remoteDevice) {}

  private CompletableFuture<PathsAndRemoteDevice> copyFiles(final RemoteDevice remoteDevice,
                                                            final List<ObjectIdentifier> files,
                                                            final Path saveDir) {
    // One list is shared by every stage. The chain is strictly sequential, so additions happen one
    // at a time and in Configuration_Files order.
    final List<Path> saved = new ArrayList<>(files.size());
    CompletableFuture<PathsAndRemoteDevice> future =
        CompletableFuture.completedFuture(new PathsAndRemoteDevice(saved, remoteDevice));
    // Each file's stage only runs if the previous one succeeded. The first failure, such as a
    // record-access file, skips all later files.
    for (ObjectIdentifier file : files) {
      future = future.thenCompose(pr -> readFileAccessMethod(pr.remoteDevice, file)
          .thenCompose(accessMethod -> {
            if (accessMethod != FileAccessMethod.STREAM_ACCESS) {
              return CompletableFuture.<Path>failedFuture(new BacnetException(
                  "File " + file + " uses unsupported access method " + accessMethod));
            }
            return copyStreamFile(pr.remoteDevice, file, saveDir);
          })
          .thenApply(path -> {
            saved.add(path);
            return new PathsAndRemoteDevice(saved, pr.remoteDevice);
          }));
    }
    return future;
  }

  private CompletableFuture<FileAccessMethod> readFileAccessMethod(final RemoteDevice remoteDevice,
                                                                   final ObjectIdentifier file) {
    return propertyManager.readProperty(remoteDevice.address(),
        file, PropertyIdentifier.FILE_ACCESS_METHOD)
        .thenApply(ack -> FileAccessMethod.decode(DecodeBuffer.wrap(ack.propertyValue())));
  }

  private CompletableFuture<Path> copyStreamFile(final RemoteDevice remoteDevice,
                                                 final ObjectIdentifier fileIdentifier,
                                                 final Path saveDir) {
    // This resolves a path and removes any earlier file there. The file itself is created by the
    // first chunk write, and the chunk size is computed once per file.
    final Path localFile = createLocalFile(saveDir, fileIdentifier);
    try {
      Files.deleteIfExists(localFile);
    } catch (IOException e) {
      return CompletableFuture.failedFuture(e);
    }
    final int chunkSize = computeChunkSize(remoteDevice);
    return readNextChunk(remoteDevice, fileIdentifier, 0L, chunkSize)
        .thenCompose(ack -> writeChunkAndContinue(remoteDevice, fileIdentifier, localFile, chunkSize, ack))
        .thenApply(v -> localFile);
  }

  /// Consumes one `AtomicReadFile` response: appends its payload to
  /// `localFile` and continues reading subsequent chunks or completes upon
  /// end-of-file.
  private CompletableFuture<Void> writeChunkAndContinue(final RemoteDevice remoteDevice,
                                                        final ObjectIdentifier fileIdentifier,
                                                        final Path localFile,
                                                        final int chunkSize,
                                                        final AtomicReadFileAck ack) {
    // A zero-length chunk without end-of-file would leave the next position unchanged and
    // re-request the same range forever, so it fails here instead of looping.
    if (ack.fileData().length == 0 && !ack.endOfFile()) {
      return CompletableFuture.failedFuture(new BacnetException(
          "Empty AtomicReadFile response without end-of-file for " + fileIdentifier));
    }
    return writeFileChunk(localFile, ack.fileData()).thenCompose(v -> {
      if (ack.endOfFile()) {
        return CompletableFuture.completedFuture(null);
      }
      // The next read starts right after the octets actually received, not after chunkSize,
      // because a reply may carry fewer octets than requested. Example: start 256 with 100 octets
      // returned gives a next position of 356.
      final long nextPosition = ack.fileStartPosition() + ack.fileData().length;
      return readNextChunk(remoteDevice, fileIdentifier, nextPosition, chunkSize)
          .thenCompose(nextAck -> writeChunkAndContinue(remoteDevice, fileIdentifier, localFile, chunkSize, nextAck));
    });
  }

  private CompletableFuture<AtomicReadFileAck> readNextChunk(final RemoteDevice remoteDevice,
                                                             final ObjectIdentifier fileIdentifier,
                                                             final long position,
                                                             final int chunkSize) {
    final AtomicReadFileRequest request =
        new AtomicReadFileRequest(fileIdentifier, position, chunkSize);
    final CompletableFuture<Apdu> response = localDevice.sendConfirmedRequest(
        remoteDevice.address(), ConfirmedServiceChoice.ATOMIC_READ_FILE.number(),
        Encodings.encode(request));
    return response.thenCompose(apdu -> mapAtomicReadFileAck(apdu, fileIdentifier, position));
  }

  private CompletableFuture<Void> writeFileChunk(final Path file, final byte[] data) {
    // The file is opened for append and closed for every chunk. Closing the stream flushes the
    // buffer before the future completes.
    try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
      out.write(data);
      return CompletableFuture.completedFuture(null);
    } catch (IOException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  ////
  // ----- Helpers ------------------------------------------------------------
  ////

  /// Resolve the local path for the given remote file object.
  ///
  /// Overridable by subclasses to support a custom naming scheme.
  protected Path createLocalFile(final Path saveDir, final ObjectIdentifier fileIdentifier) {
    // The name holds only the device instance and the file's instance number, not its object type.
    final String name = String.format(LOCAL_FILE_NAME_TEMPLATE, targetDeviceId, fileIdentifier.instanceNumber());
    return saveDir.resolve(name);
  }

  /// Compute the per-request `requestedOctetCount` (chunk size).
  ///
  /// The smaller of the configured `maxOctetsPerRequest` and the space
  /// available in the remote device's announced `maxApduLengthAccepted`
  /// (minus a small header overhead) is chosen, but at least 1.
  protected int computeChunkSize(final RemoteDevice remoteDevice) {
    // Example: maxApduLengthAccepted 50 leaves 20 octets, so with the default cap of 128 the chunk
    // is 20. A device announcing 30 or less is clamped to 1 rather than to zero or a negative
    // count.
    final int safeApdu = Math.max(1, remoteDevice.maxApduLengthAccepted() - APDU_OVERHEAD);
    // A zero or negative maxOctetsPerRequest also ends up as a chunk size of 1.
    return Math.max(1, Math.min(maxOctetsPerRequest, safeApdu));
  }

  private CompletableFuture<AtomicReadFileAck> mapAtomicReadFileAck(final Apdu apdu,
                                                                    final ObjectIdentifier fileIdentifier,
                                                                    final long startPosition) {
    return switch (apdu) {
      case ComplexAckApdu complex -> {
        // A complex ack for another service fails here rather than being decoded as AtomicReadFile
        // parameters.
        if (complex.serviceChoice() != ConfirmedServiceChoice.ATOMIC_READ_FILE.number()) {
          yield CompletableFuture.failedFuture(new BacnetException(
              "Expected AtomicReadFile service choice but got " + complex.serviceChoice()));
        }
        yield CompletableFuture.completedFuture(
            AtomicReadFileAck.decode(DecodeBuffer.wrap(complex.serviceParameters())));
      }
      case ErrorApdu error -> {
        // Only a read at position 0 gets this treatment; the same error code at any later position
        // falls through to the failure below.
        if (error.errorCode() == ErrorCode.INVALID_FILE_START_POSITION && startPosition == 0L) {
          // `INVALID_FILE_START_POSITION` at position 0 is treated as an empty file:
          // a zero-length end-of-file chunk rather than a hard failure.
          log.debug("File {} is empty (invalid start position); using empty content", fileIdentifier);
          // This made-up reply has end-of-file set, start 0 and no data, so writeChunkAndContinue
          // appends zero bytes, which still creates an empty local file, and stops.
          yield CompletableFuture.completedFuture(new AtomicReadFileAck(true, 0L, new byte[0]));
        }
        yield CompletableFuture.failedFuture(new BacnetException(
            "AtomicReadFile failed for " + fileIdentifier + ": "
                + error.errorClass() + " / " + error.errorCode()));
      }
      case RejectApdu reject -> CompletableFuture.failedFuture(new BacnetException(
          "AtomicReadFile rejected for " + fileIdentifier + ": " + reject.reason()));
      case AbortApdu abort -> CompletableFuture.failedFuture(new BacnetException(
          "AtomicReadFile aborted for " + fileIdentifier + ": " + abort.reason()));
      default -> CompletableFuture.failedFuture(new BacnetException(
          "Unexpected APDU for AtomicReadFile: " + apdu.pduType()));
    };
  }

  private CompletableFuture<Void> delayMillis(final long millis) {
    // Zero or negative waits complete immediately without scheduling anything.
    if (millis <= 0) {
      return CompletableFuture.completedFuture(null);
    }
    // The wait blocks no thread. Stages chained after it run on the default async pool rather than
    // the caller's thread.
    return CompletableFuture.runAsync(() -> {
    }, CompletableFuture.delayedExecutor(millis, TimeUnit.MILLISECONDS));
  }

  private static Throwable unwrap(final Throwable throwable) {
    // Only one level of CompletionException is removed, and one without a cause is returned as is.
    if (throwable instanceof CompletionException && throwable.getCause() != null) {
      return throwable.getCause();
    }
    return throwable;
  }

  private static RuntimeException wrapForFuture(final Throwable cause) {
    // Runtime exceptions pass through unchanged. Anything else, such as an IOException, is wrapped
    // with its message and cause kept.
    if (cause instanceof RuntimeException re) {
      return re;
    }
    return new BacnetException(cause.getMessage(), cause);
  }
}
