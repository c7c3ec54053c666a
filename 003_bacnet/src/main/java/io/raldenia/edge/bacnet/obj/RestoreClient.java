/*
 * Restores local files onto one remote BACnet device as a chain of asynchronous stages. begin
 * finds the device in the cache, or broadcasts Who-Is and polls the cache. runRestore then reads
 * the device's Configuration_Files, uploads the files one after another, and drives the
 * ReinitializeDevice start, poll and end sequence. Each upload picks a File object, checks it uses
 * stream access, sets its size to zero and sends the content as AtomicWriteFile chunks, each sent
 * only after the previous ack. Waits poll against deadlines taken from the injected Clock, and
 * failures reach the caller unwrapped from CompletionException.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.apdu.AbortApdu;
import io.raldenia.edge.bacnet.apdu.Apdu;
import io.raldenia.edge.bacnet.apdu.ComplexAckApdu;
import io.raldenia.edge.bacnet.apdu.ErrorApdu;
import io.raldenia.edge.bacnet.apdu.RejectApdu;
import io.raldenia.edge.bacnet.cache.RemoteDevice;
import io.raldenia.edge.bacnet.client.ObjectManager;
import io.raldenia.edge.bacnet.client.PropertyManager;
import io.raldenia.edge.bacnet.client.RemoteDeviceCache;
import io.raldenia.edge.bacnet.exception.BacnetException;
import io.raldenia.edge.bacnet.exception.BacnetTimeoutException;
import io.raldenia.edge.bacnet.service.acknowledgement.AtomicWriteFileAck;
import io.raldenia.edge.bacnet.service.confirmed.AtomicWriteFileRequest;
import io.raldenia.edge.bacnet.service.confirmed.ReinitializeDeviceRequest;
import io.raldenia.edge.bacnet.service.confirmed.WritePropertyRequest;
import io.raldenia.edge.bacnet.service.unconfirmed.WhoIsRequest;
import io.raldenia.edge.bacnet.transport.LocalDevice;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.SequenceOf;
import io.raldenia.edge.bacnet.type.enumerated.BackupState;
import io.raldenia.edge.bacnet.type.enumerated.ConfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.enumerated.FileAccessMethod;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.enumerated.ReinitializedStateOfDevice;
import io.raldenia.edge.bacnet.type.enumerated.UnconfirmedServiceChoice;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.util.ApduResponses;
import io.raldenia.edge.bacnet.util.Encodings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side restore orchestration: writes local files back to a remote BACnet device.
 * For each file the target File object is taken from {@code Configuration_Files} or created via
 * CreateObject (using the file instance number parsed from names like
 * {@code device-<deviceInstance>-file-<fileInstance>.*} when present), its {@code File_Size} is
 * cleared and the content is written with chunked AtomicWriteFile requests. Afterwards it runs
 * ReinitializeDevice(startRestore) / poll / ReinitializeDevice(endRestore), and sends
 * ReinitializeDevice(abortRestore) if any step fails.
 *
 * <p>Files are processed sequentially. Files whose instance numbers are already listed in the
 * target's {@code Configuration_Files} are not re-created.</p>
 */
public class RestoreClient {

  private static final Logger log = LoggerFactory.getLogger(RestoreClient.class);

  /**
   * Default ceiling on octets per AtomicWriteFile chunk; computeChunkSize may lower it further to
   * fit the device's maximum APDU length.
   */
  private static final int DEFAULT_MAX_OCTETS_PER_REQUEST = 128;
  /**
   * Per-wait timeout used by the two shorter constructors and by begin(files); each wait (I-Am,
   * restore state) gets its own full budget.
   */
  private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
  /**
   * Upper bound on the pause between polls of the device cache or of Backup_And_Restore_State; the
   * pause shrinks when less time than this remains before the deadline.
   */
  private static final long POLL_INTERVAL_MILLIS = 100L;
  /**
   * Octets subtracted from the device's maximum accepted APDU length to leave room for headers
   * around the file data, e.g. 480 leaves 450.
   */
  private static final int APDU_OVERHEAD = 30;
  /**
   * matches() requires the whole name to match, so the leading and trailing wildcards allow any
   * prefix and extension; group 2 is the file instance, and group 1, the device instance, is not
   * used.
   */
  private static final Pattern FILE_NAME_PATTERN = Pattern.compile(".*device-(\\d+)-file-(\\d+).*");

  private final LocalDevice localDevice;
  private final RemoteDeviceCache remoteDeviceCache;
  private final PropertyManager propertyManager;
  private final ObjectManager objectManager;
  private final int targetDeviceId;
  /**
   * A null password becomes an empty Optional and is handed as-is to every ReinitializeDevice
   * request.
   */
  private final Optional<String> password;
  /**
   * Read only to set and check poll deadlines, so a fixed or offset clock changes timeout
   * behaviour without changing anything sent on the network.
   */
  private final Clock clock;
  /**
   * Not checked here; computeChunkSize clamps the final chunk size to at least 1.
   */
  private final int maxOctetsPerRequest;
  private final Duration defaultTimeout;

  public RestoreClient(final LocalDevice localDevice, final RemoteDeviceCache remoteDeviceCache,
                       final int targetDeviceId, final String password) {
    // Uses the system UTC clock, 128-octet chunks and a 30-second wait.
    this(localDevice, remoteDeviceCache, targetDeviceId, password, Clock.systemUTC(),
        DEFAULT_MAX_OCTETS_PER_REQUEST, DEFAULT_TIMEOUT);
  }

  public RestoreClient(final LocalDevice localDevice, final RemoteDeviceCache remoteDeviceCache,
                       final int targetDeviceId, final String password, final Clock clock) {
    this(localDevice, remoteDeviceCache, targetDeviceId, password, clock,
        DEFAULT_MAX_OCTETS_PER_REQUEST, DEFAULT_TIMEOUT);
  }

  public RestoreClient(final LocalDevice localDevice, final RemoteDeviceCache remoteDeviceCache,
                       final int targetDeviceId, final String password, final Clock clock,
                       final int maxOctetsPerRequest, final Duration defaultTimeout) {
    this.localDevice = Objects.requireNonNull(localDevice, "localDevice");
    this.remoteDeviceCache = Objects.requireNonNull(remoteDeviceCache, "remoteDeviceCache");
    // Both managers are built over the same local device, and the object manager receives this
    // same property manager instance.
    this.propertyManager = new PropertyManager(localDevice);
    this.objectManager = new ObjectManager(localDevice, propertyManager);
    this.targetDeviceId = targetDeviceId;
    this.password = Optional.ofNullable(password);
    this.clock = Objects.requireNonNull(clock, "clock");
    this.maxOctetsPerRequest = maxOctetsPerRequest;
    this.defaultTimeout = Objects.requireNonNull(defaultTimeout, "defaultTimeout");
  }

  /**
   * Begin an asynchronous restore to the remote device. Local file paths named like
   * `device-<instance>-file-<instance>.<ext>` supply the File object instance number to use;
   * other files are written to newly created File objects.
   *
   * @param files list of local files to upload
   * @return completed future when the restore sequence finished successfully
   */
  public CompletableFuture<Void> begin(final List<Path> files) {
    return begin(files, defaultTimeout);
  }

  /**
   * Begin an asynchronous restore using a caller-specified timeout (applied per internal wait).
   *
   * @param files list of local files to upload
   * @param timeout per-wait timeout to use when waiting for the device and its states
   * @return completed future when the restore sequence finished successfully
   */
  public CompletableFuture<Void> begin(final List<Path> files, final Duration timeout) {
    Objects.requireNonNull(files, "files");
    Objects.requireNonNull(timeout, "timeout");

    // An empty list finishes at once: no Who-Is, no property reads and no ReinitializeDevice
    // requests are sent.
    if (files.isEmpty()) {
      return CompletableFuture.completedFuture(null);
    }
    // Null entries are rejected by throwing directly, before any traffic, rather than through a
    // failed future.
    for (Path file : files) {
      Objects.requireNonNull(file, "file");
    }

    var deviceIdentifier = new ObjectIdentifier(ObjectType.DEVICE.number(), targetDeviceId);

    // A failure from any stage, possibly wrapped in CompletionException, is unwrapped once and
    // returned as a RuntimeException; checked causes are wrapped in BacnetException.
    return resolveRemoteDevice(deviceIdentifier, timeout)
        .thenCompose(remoteDevice -> runRestore(remoteDevice, files, timeout))
        .exceptionallyCompose(ex -> {
          var cause = unwrap(ex);
          return CompletableFuture.failedFuture(wrapForFuture(cause));
        });
  }

  private CompletableFuture<Void> runRestore(final RemoteDevice remoteDevice, final List<Path> files,
                                            final Duration timeout) {
    // The order matters: every file is written before START_RESTORE is sent, and END_RESTORE goes
    // out only after the device reports PERFORMING_A_RESTORE.
    return readConfigurationFiles(remoteDevice)
        // create/write files into the configured or newly created File objects
        .thenCompose(configuredFiles -> writeFiles(remoteDevice, configuredFiles.files, files))
        // reinitialize start restore and wait
        .thenCompose(v -> sendReinitialize(remoteDevice, ReinitializedStateOfDevice.START_RESTORE))
        .thenCompose(v -> waitForRestoreState(remoteDevice, BackupState.PERFORMING_A_RESTORE, timeout))
        // end restore; abort restore on any failure
        .thenCompose(v -> sendReinitialize(remoteDevice, ReinitializedStateOfDevice.END_RESTORE))
        .exceptionallyCompose(ex -> sendReinitialize(remoteDevice, ReinitializedStateOfDevice.ABORT_RESTORE)
            .exceptionally(abortEx -> null)
            .thenCompose(v -> CompletableFuture.failedFuture(wrapForFuture(unwrap(ex)))));
  }

  private CompletableFuture<RemoteDevice> resolveRemoteDevice(final ObjectIdentifier deviceIdentifier,
                                                            final Duration timeout) {
    // A cache hit skips the Who-Is broadcast entirely.
    var cached = remoteDeviceCache.lookup(deviceIdentifier);
    if (cached.isPresent()) {
      return CompletableFuture.completedFuture(cached.get());
    }

    // Who-Is is limited to the single target instance and sent to the global broadcast address;
    // the reply is not read here, and pollForRemoteDevice only watches the cache.
    var request = WhoIsRequest.range(targetDeviceId, targetDeviceId);
    localDevice.sendUnconfirmedRequest(
        Address.GLOBAL_BROADCAST,
        UnconfirmedServiceChoice.WHO_IS.number(),
        Encodings.encode(request));

    // The deadline is fixed once, so every recursive poll shares the same time budget.
    return pollForRemoteDevice(deviceIdentifier, clock.instant().plus(timeout));
  }

  private CompletableFuture<RemoteDevice> pollForRemoteDevice(final ObjectIdentifier deviceIdentifier,
                                                            final Instant deadline) {
    var cached = remoteDeviceCache.lookup(deviceIdentifier);
    if (cached.isPresent()) {
      return CompletableFuture.completedFuture(cached.get());
    }

    // The cache is checked before the deadline, so a device that appears at the last poll still
    // succeeds; isAfter lets a poll at exactly the deadline run once more.
    if (clock.instant().isAfter(deadline)) {
      return CompletableFuture.failedFuture(
          new BacnetTimeoutException("Timed out waiting for I-Am from device " + targetDeviceId));
    }

    // Example: with 250 ms left the delay is 100 ms, with 40 ms left it is 40 ms; if the clock
    // moves past the deadline between the two reads, the clamp gives 0 and the next poll runs at
    // once.
    var remaining = Duration.between(clock.instant(), deadline).toMillis();
    long delay = Math.min(POLL_INTERVAL_MILLIS, Math.max(0L, remaining));
    // Each round chains a new poll through thenCompose, so no thread is blocked while waiting.
    return delayMillis(delay)
        .thenCompose(v -> pollForRemoteDevice(deviceIdentifier, deadline));
  }

  private CompletableFuture<Void> sendReinitialize(final RemoteDevice remoteDevice,
                                                   final ReinitializedStateOfDevice state) {
    var request = new ReinitializeDeviceRequest(state, password);
    var response = localDevice.sendConfirmedRequest(
        remoteDevice.address(),
        ConfirmedServiceChoice.REINITIALIZE_DEVICE.number(),
        Encodings.encode(request));
    return response.thenApply(
        apdu -> {
          // The response is accepted only through requireSimpleAck for the ReinitializeDevice
          // choice; anything it throws fails the returned future.
          ApduResponses.requireSimpleAck(apdu, ConfirmedServiceChoice.REINITIALIZE_DEVICE.number());
          return null;
        });
  }

  private CompletableFuture<BackupState> waitForRestoreState(final RemoteDevice remoteDevice,
                                                            final BackupState expected,
                                                            final Duration timeout) {
    // The predicate is plain equality against the expected state.
    return pollRestoreState(remoteDevice, state -> state == expected, clock.instant().plus(timeout));
  }

  private CompletableFuture<BackupState> pollRestoreState(final RemoteDevice remoteDevice,
                                                         final java.util.function.Predicate<BackupState> predicate,
                                                         final Instant deadline) {
    return readBackupState(remoteDevice)
        .thenCompose(state -> {
          // The expected state is tested first, so it wins even if a failure state would also
          // apply.
          if (predicate.test(state)) {
            return CompletableFuture.completedFuture(state);
          }
          // Either failure state ends the wait at once instead of polling until the deadline.
          if (state == BackupState.BACKUP_FAILURE || state == BackupState.RESTORE_FAILURE) {
            return CompletableFuture.failedFuture(
                new BacnetException(
                    "Device " + targetDeviceId + " reported backup/restore failure: " + state));
          }
          // The deadline is checked only after a read completes, so a slow final read can run past
          // it.
          if (clock.instant().isAfter(deadline)) {
            return CompletableFuture.failedFuture(new BacnetTimeoutException(
                "Timed out waiting for restore state; last seen " + state));
          }
          var remaining = Duration.between(clock.instant(), deadline).toMillis();
          long delay = Math.min(POLL_INTERVAL_MILLIS, Math.max(0L, remaining));
          return delayMillis(delay).thenCompose(v -> pollRestoreState(remoteDevice, predicate, deadline));
        });
  }

  private CompletableFuture<BackupState> readBackupState(final RemoteDevice remoteDevice) {
    // The identifier is rebuilt from targetDeviceId, not taken from the cached device.
    var deviceIdentifier = new ObjectIdentifier(ObjectType.DEVICE.number(), targetDeviceId);
    return propertyManager.readProperty(
        remoteDevice.address(), deviceIdentifier, PropertyIdentifier.BACKUP_AND_RESTORE_STATE)
        .thenApply(ack -> BackupState.decode(io.raldenia.edge.bacnet.type.DecodeBuffer.wrap(ack.propertyValue())));
  }

  /**
   * Pairs the decoded Configuration_Files list with the device it was read from.
   */
  private record FilesAndRemoteDevice(List<ObjectIdentifier> files, RemoteDevice remoteDevice) { }

  private CompletableFuture<FilesAndRemoteDevice> readConfigurationFiles(final RemoteDevice remoteDevice) {
    var deviceIdentifier = new ObjectIdentifier(ObjectType.DEVICE.number(), targetDeviceId);
    return propertyManager.readProperty(
        remoteDevice.address(), deviceIdentifier, PropertyIdentifier.CONFIGURATION_FILES)
        .handle((ack, ex) -> {
          // Any read failure is logged at debug level and treated as an empty list, so every file
          // then goes through CreateObject.
          if (ex == null) {
            // The rest of the value is decoded as object identifiers; an exception thrown while
            // decoding fails the stage rather than falling back to the empty list.
            return SequenceOf.decodeRemaining(io.raldenia.edge.bacnet.type.DecodeBuffer.wrap(ack.propertyValue()), ObjectIdentifier::decode);
          }
          log.debug("Could not read Configuration_Files from device {}: {}", targetDeviceId,
              ex.getMessage());
          return java.util.Collections.<ObjectIdentifier>emptyList();
        })
        .thenApply(files -> new FilesAndRemoteDevice(files, remoteDevice));
  }

  private CompletableFuture<Void> writeFiles(final RemoteDevice remoteDevice,
                                             final List<ObjectIdentifier> configuredFiles,
                                             final List<Path> files) {
    // Only instance numbers are kept, so a configured entry matches a requested file by number
    // alone, whatever its object type.
    Set<Integer> configuredInstances = new HashSet<>();
    for (ObjectIdentifier file : configuredFiles) {
      configuredInstances.add(file.instanceNumber());
    }

    // Starting from a completed future and chaining with thenCompose makes the uploads run one at
    // a time in list order; the first failure skips all later files.
    CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
    for (Path file : files) {
      future = future.thenCompose(v -> writeSingleFile(remoteDevice, configuredInstances, file));
    }
    return future;
  }

  private CompletableFuture<Void> writeSingleFile(final RemoteDevice remoteDevice,
                                                 final Set<Integer> configuredInstances,
                                                 final Path file) {
    // -1 means the name carries no usable instance number.
    int requestedInstance = parseFileInstanceNumber(file);
    ObjectIdentifier requestedId = requestedInstance >= 0
        ? new ObjectIdentifier(ObjectType.FILE.number(), requestedInstance)
        : null;

    CompletableFuture<ObjectIdentifier> targetIdFuture;
    // Example: "device-5-file-3.bin" reuses File 3 when 3 is configured, asks CreateObject for
    // File 3 when it is not, and "backup.bin" gets whatever instance CreateObject returns.
    if (requestedId != null && configuredInstances.contains(requestedId.instanceNumber())) {
      targetIdFuture = CompletableFuture.completedFuture(requestedId);
    } else if (requestedId != null) {
      // create with specific instance number
      targetIdFuture = objectManager.createObject(
          remoteDevice, ObjectType.FILE, java.util.Optional.of(requestedId), java.util.Collections.emptyList());
    } else {
      targetIdFuture = objectManager.createObject(
          remoteDevice, ObjectType.FILE, java.util.Optional.empty(), java.util.Collections.emptyList());
    }

    // For each file, the access check, the clearing and the content write run strictly in sequence
    // on the chosen identifier; the access method result itself is not used further.
    return targetIdFuture
        .thenCompose(targetId -> ensureStreamAccess(remoteDevice, targetId)
            .thenCompose(accessMethod -> clearFile(remoteDevice, targetId)
                .thenCompose(v -> writeFileContent(remoteDevice, targetId, file))));
  }

  private CompletableFuture<FileAccessMethod> ensureStreamAccess(final RemoteDevice remoteDevice,
                                                                 final ObjectIdentifier fileIdentifier) {
    return propertyManager.readProperty(remoteDevice.address(), fileIdentifier,
            PropertyIdentifier.FILE_ACCESS_METHOD)
        .thenApply(ack -> FileAccessMethod.decode(io.raldenia.edge.bacnet.type.DecodeBuffer.wrap(ack.propertyValue())))
        .thenApply(accessMethod -> {
          // A non-stream file fails the future here, before its size is cleared or any content is
          // sent.
          if (accessMethod != FileAccessMethod.STREAM_ACCESS) {
            throw new BacnetException(
                "File "
                    + fileIdentifier
                    + " uses unsupported access method "
                    + accessMethod);
          }
          return accessMethod;
        });
  }

  private CompletableFuture<Void> clearFile(final RemoteDevice remoteDevice, final ObjectIdentifier fileIdentifier) {
    // Setting File_Size to 0 empties the file, so bytes from a longer previous file do not remain
    // after the new content.
    var request = new WritePropertyRequest(
        fileIdentifier,
        PropertyIdentifier.FILE_SIZE,
        new io.raldenia.edge.bacnet.type.primitive.UnsignedInteger(0L));
    return propertyManager.writeProperty(remoteDevice.address(), request);
  }

  private CompletableFuture<Void> writeFileContent(final RemoteDevice remoteDevice,
                                                  final ObjectIdentifier fileIdentifier,
                                                  final Path file) {
    java.io.InputStream input;
    try {
      // An open failure is returned as a failed future, so it triggers the abort path like any
      // other step.
      input = new BufferedInputStream(Files.newInputStream(file));
    } catch (IOException e) {
      return CompletableFuture.failedFuture(new BacnetException("Cannot read local file " + file, e));
    }

    // The chunk size is computed once per file from the device's current maximum APDU length.
    int chunkSize = computeChunkSize(remoteDevice);

    // whenComplete closes the stream after the whole chunk chain ends, whether it succeeded or
    // failed.
    return writeFromInputStream(remoteDevice, fileIdentifier, input, 0L, chunkSize)
        .whenComplete((v, ex) -> closeQuietly(input));
  }

  private CompletableFuture<Void> writeFromInputStream(final RemoteDevice remoteDevice,
                                                       final ObjectIdentifier fileIdentifier,
                                                       final java.io.InputStream input,
                                                       final long position,
                                                       final int chunkSize) {
    byte[] chunk;
    try {
      // The read is blocking and runs on whichever thread completed the previous ack.
      chunk = readChunk(input, chunkSize);
    } catch (IOException e) {
      return CompletableFuture.failedFuture(
          new BacnetException("Failed to read local file " + fileIdentifier, e));
    }
    // A zero-length chunk marks end of stream; an empty local file therefore sends no
    // AtomicWriteFile request and is only cleared.
    if (chunk.length == 0) {
      return CompletableFuture.completedFuture(null);
    }

    // the ack reports where this chunk started; the next chunk follows it
    return sendWriteChunk(remoteDevice, fileIdentifier, position, chunk)
        .thenCompose(ack -> writeFromInputStream(remoteDevice, fileIdentifier, input,
            ack.fileStartPosition() + chunk.length, chunkSize));
  }

  /**
   * Makes a single read call, which may return fewer bytes than chunkSize before the end of the
   * stream; a short chunk is sent as it is and the next call continues reading.
   */
  private byte[] readChunk(final java.io.InputStream input, final int chunkSize) throws IOException {
    byte[] buffer = new byte[chunkSize];
    int read = input.read(buffer);
    // read returns -1 at end of stream; chunkSize is at least 1, so 0 is not expected but is
    // treated the same way.
    if (read <= 0) {
      return new byte[0];
    }
    // A full buffer is returned without copying; shorter reads are trimmed so the request carries
    // exactly the bytes read.
    if (read == buffer.length) {
      return buffer;
    }
    byte[] result = new byte[read];
    System.arraycopy(buffer, 0, result, 0, read);
    return result;
  }

  private CompletableFuture<AtomicWriteFileAck> sendWriteChunk(final RemoteDevice remoteDevice,
                                                               final ObjectIdentifier fileIdentifier,
                                                               final long position,
                                                               final byte[] chunk) {
    // The position is the file offset at which the device should place this chunk.
    var request = new AtomicWriteFileRequest(fileIdentifier, position, chunk);
    var response = localDevice.sendConfirmedRequest(
        remoteDevice.address(),
        ConfirmedServiceChoice.ATOMIC_WRITE_FILE.number(),
        Encodings.encode(request));
    return response.thenApply(this::mapAtomicWriteFileAck);
  }

  /**
   * Extract the file object instance number from a filename of the form
   * `device-<deviceInstance>-file-<fileInstance>.<ext>`. Returns -1 if not parseable.
   */
  protected int parseFileInstanceNumber(final Path file) {
    // getFileName returns null for a path with no name elements, such as a root.
    var fileName = file.getFileName();
    if (fileName == null) {
      return -1;
    }
    var matcher = FILE_NAME_PATTERN.matcher(fileName.toString());
    if (matcher.matches()) {
      try {
        // Digits beyond int range, e.g. "file-99999999999", throw NumberFormatException and give
        // -1, so that file goes to CreateObject without an instance number.
        return Integer.parseInt(matcher.group(2));
      } catch (NumberFormatException e) {
        return -1;
      }
    }
    return -1;
  }

  protected int computeChunkSize(final RemoteDevice remoteDevice) {
    // Example: a maximum APDU of 1476 gives 1446 and a chunk of min(128, 1446) = 128; a maximum of
    // 50 gives 20; a maximum of 20 gives max(1, -10) = 1.
    int safeApdu = Math.max(1, remoteDevice.maxApduLengthAccepted() - APDU_OVERHEAD);
    // The outer max keeps the size at least 1 even if maxOctetsPerRequest is zero or negative.
    return Math.max(1, Math.min(maxOctetsPerRequest, safeApdu));
  }

  private AtomicWriteFileAck mapAtomicWriteFileAck(final Apdu apdu) {
    // Only a ComplexAck yields an ack; Error, Reject, Abort and any other APDU each fail the chunk
    // with a BacnetException carrying its details.
    return switch (apdu) {
      case ComplexAckApdu complex -> {
        // A ComplexAck for a different service is rejected before its parameters are decoded.
        if (complex.serviceChoice() != ConfirmedServiceChoice.ATOMIC_WRITE_FILE.number()) {
          throw new BacnetException(
              "Expected AtomicWriteFile service choice but got " + complex.serviceChoice());
        }
        yield AtomicWriteFileAck.decode(io.raldenia.edge.bacnet.type.DecodeBuffer.wrap(complex.serviceParameters()));
      }
      case ErrorApdu error -> throw new BacnetException(
          "AtomicWriteFile failed: " + error.errorClass() + " / " + error.errorCode());
      case RejectApdu reject -> throw new BacnetException(
          "AtomicWriteFile rejected: " + reject.reason());
      case AbortApdu abort -> throw new BacnetException(
          "AtomicWriteFile aborted: " + abort.reason());
      default -> throw new BacnetException(
          "Unexpected APDU for AtomicWriteFile: " + apdu.pduType());
    };
  }

  private CompletableFuture<Void> delayMillis(final long millis) {
    // Zero or negative delays complete at once, so a poll at the deadline schedules nothing.
    if (millis <= 0) {
      return CompletableFuture.completedFuture(null);
    }
    // An empty task on a delayed executor completes after the delay; later stages then run on that
    // executor's thread.
    return CompletableFuture.runAsync(() -> {
    }, CompletableFuture.delayedExecutor(millis, TimeUnit.MILLISECONDS));
  }

  private static void closeQuietly(final java.io.InputStream input) {
    try {
      input.close();
    } catch (IOException e) {
      // Close failures are only logged so they cannot replace the upload's own result.
      log.debug("Ignored exception closing local file input: {}", e.getMessage());
    }
  }

  private static Throwable unwrap(final Throwable throwable) {
    // Only one level of CompletionException is removed, and only when it has a cause.
    if (throwable instanceof CompletionException && throwable.getCause() != null) {
      return throwable.getCause();
    }
    return throwable;
  }

  private static RuntimeException wrapForFuture(final Throwable cause) {
    // Runtime exceptions pass through unchanged; any other Throwable is wrapped in
    // BacnetException, keeping its message and cause.
    if (cause instanceof RuntimeException re) {
      return re;
    }
    return new BacnetException(cause.getMessage(), cause);
  }
}
