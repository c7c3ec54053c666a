package io.raldenia.edge.knx.client;

import io.raldenia.edge.common.concurrent.EdgeExecutors;
import io.raldenia.edge.knx.codec.SearchResponse;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous entry points for the package's blocking connect and
 * discovery operations. The blocking work runs off the caller's thread,
 * and each returned future is settled exactly once: the task finishing
 * and the deadline timer firing race, and the first to settle wins.
 */
public final class KnxClients {

    private static final Logger log = LoggerFactory.getLogger(KnxClients.class);

    /** KNX system-setup multicast group reaching KNXnet/IP routers. */
    public static final InetSocketAddress SYSTEM_SETUP_MULTICAST =
            new InetSocketAddress(KnxClientConfig.DEFAULT_MULTICAST_GROUP, KnxClientConfig.DEFAULT_PORT);

    /**
     * Extra time granted on top of the discovery timeout before the
     * deadline timer fails the future and interrupts the discovery task.
     */
    static final long DISCOVERY_DEADLINE_GRACE_MS = 1500;

    private KnxClients() {
    }

    /**
     * Connects a client to the router at {@code remote}.
     *
     * <p>The future completes with a connected {@link KnxGroupClient}.
     * On deadline or failure the blocking connect is interrupted and a
     * client that arrives too late is closed.
     */
    public static CompletableFuture<KnxGroupClient> connectAsync(InetSocketAddress remote) {
        return connectAsync(KnxConnectionConfig.of(remote));
    }

    public static CompletableFuture<KnxGroupClient> connectAsync(KnxConnectionConfig config) {
        Objects.requireNonNull(config, "config");
        return connectAsync(config, KnxClient::connectBlocking);
    }

    /**
     * Variant with an injectable blocking attempt. The executors are
     * created fresh for each attempt.
     */
    static CompletableFuture<KnxGroupClient> connectAsync(KnxConnectionConfig config,
            ConnectAttempt attempt) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(attempt, "attempt");
        // Each call creates its own executors. After a successful connect they are left running,
        // because the attempt received them along with the config.
        ExecutorService io = EdgeExecutors.newVirtualThreadPerTaskExecutor("knx-client-io");
        ScheduledExecutorService timers =
                EdgeExecutors.newDaemonScheduler("knx-client-timer");
        return connectAsync(config, attempt, io, timers);
    }

    /**
     * The lifecycle core. The future settles exactly once: the attempt
     * and the deadline timer race through out.complete/completeExceptionally;
     * a success that loses the race (deadline won) closes the client.
     * The executors are shut down unless a client was delivered.
     */
    static CompletableFuture<KnxGroupClient> connectAsync(KnxConnectionConfig config,
            ConnectAttempt attempt,
            ExecutorService io,
            ScheduledExecutorService timers) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(attempt, "attempt");
        Objects.requireNonNull(io, "io");
        Objects.requireNonNull(timers, "timers");
        CompletableFuture<KnxGroupClient> out = new CompletableFuture<>();
        AtomicReference<ScheduledFuture<?>> deadlineRef = new AtomicReference<>();
        FutureTask<Void> attemptTask = new FutureTask<>(() -> {
            KnxGroupClient client = null;
            try {
                client = attempt.open(config, io, timers);
                Objects.requireNonNull(client, "connect attempt returned null");
                // This is non-null here because the deadline is stored before the task is
                // submitted. cancel(false) leaves a timer that is already running uninterrupted.
                final ScheduledFuture<?> dl = deadlineRef.get();
                if (dl != null) {
                    dl.cancel(false);
                }
                // A false return means the deadline already settled the future. The late client is
                // then closed so it is not left open with no owner.
                if (!out.complete(client)) {
                    client.close();
                }
            } catch (InterruptedException e) {
                // Closes a client obtained before the failure, so no open client outlives a failed
                // future.
                if (client != null) {
                    client.close();
                }
                // Restores the flag so the worker thread still sees the cancellation that
                // interrupted it.
                Thread.currentThread().interrupt();
                out.completeExceptionally(e);
            } catch (Exception e) {
                if (client != null) {
                    client.close();
                }
                out.completeExceptionally(e);
            }
            return null;
        });
        try {
            // The attempt is interrupted only if this timeout actually settled the future. A
            // firing that comes after success changes nothing.
            final ScheduledFuture<?> deadline = timers.schedule(() -> {
                if (out.completeExceptionally(new TimeoutException(
                        "connect deadline " + config.connectTimeout().toMillis()
                                + " ms elapsed"))) {
                    attemptTask.cancel(true);
                }
            }, config.connectTimeout().toMillis(), TimeUnit.MILLISECONDS);
            // Set before io.execute, so the attempt always finds the handle it needs to cancel.
            deadlineRef.set(deadline);
            // v is null only on failure or timeout, since a successful attempt never delivers
            // null. Only then are the attempt interrupted and both executors shut down.
            out.whenComplete((v, t) -> {
                if (v == null) {
                    attemptTask.cancel(true);
                    shutdownQuietly(io, timers);
                }
            });
            // Submitted last, so if an earlier step is rejected nothing has started running.
            io.execute(attemptTask);
        } catch (RejectedExecutionException e) {
            // Reached when an executor no longer accepts work. The executors are released and the
            // future still settles.
            shutdownQuietly(io, timers);
            out.completeExceptionally(e);
        }
        return out;
    }

    /**
     * Shuts down gracefully first, then forces it. It waits up to 200 ms per executor, 400 ms in
     * total, before interrupting what remains.
     */
    private static void shutdownQuietly(ExecutorService io, ScheduledExecutorService timers) {
        io.shutdown();
        timers.shutdown();
        try {
            io.awaitTermination(200, TimeUnit.MILLISECONDS);
            timers.awaitTermination(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        io.shutdownNow();
        timers.shutdownNow();
    }

    /**
     * Runs a one-shot discovery search against {@code target}.
     *
     * <p>Restricted to the system-setup multicast group and to unicast
     * targets with a nonzero port; broadcasts, any other multicast
     * group, and wildcard or unresolved endpoints are rejected. The
     * timeout must lie between 1 ms and 60 s.
     */
    public static CompletableFuture<List<SearchResponse>> discoverAsync(InetSocketAddress target,
                                                                        Duration timeout) {
        validateDiscovery(target, timeout);
        return discoverAsync(target, timeout, KnxClient::performUdpDiscovery,
                EdgeExecutors.newDaemonScheduler("knx-discovery-timer"));
    }

    /**
     * Variant with an injectable blocking discovery runner. Mirrors
     * connectAsync(config, attempt); the executors are always shut down
     * once the future settles.
     */
    static CompletableFuture<List<SearchResponse>> discoverAsync(InetSocketAddress target,
                                                                 Duration timeout,
                                                                 DiscoveryRunner runner,
                                                                 ScheduledExecutorService timers) {
        // Validated again here so callers of this variant get the same checks as the public entry
        // point.
        validateDiscovery(target, timeout);
        Objects.requireNonNull(runner, "runner");
        Objects.requireNonNull(timers, "timers");
        ExecutorService io = EdgeExecutors.newVirtualThreadPerTaskExecutor("knx-discovery-io");
        CompletableFuture<List<SearchResponse>> out = new CompletableFuture<>();
        AtomicReference<ScheduledFuture<?>> deadlineRef = new AtomicReference<>();
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                if (Thread.currentThread().isInterrupted() || out.isDone()) {
                    // The promise is already settled or the task was
                    // cancelled: do not start the blocking exchange.
                    return null;
                }
                final List<SearchResponse> results = runner.discover(target, timeout);
                final ScheduledFuture<?> dl = deadlineRef.get();
                if (dl != null) {
                    dl.cancel(false);
                }
                // List.copyOf makes an unmodifiable snapshot. It throws on a null list or a null
                // element, which the catch below turns into a failed future.
                out.complete(List.copyOf(results));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                out.completeExceptionally(e);
            } catch (Exception e) {
                out.completeExceptionally(e);
            }
            return null;
        });
        try {
            // Fires at timeout plus grace so the runner's own timeout normally ends first. For
            // example, a 3000 ms timeout gives a deadline at 4500 ms.
            final ScheduledFuture<?> deadline = timers.schedule(() -> {
                if (out.completeExceptionally(new TimeoutException(
                        "discovery deadline " + timeout.toMillis() + " ms elapsed"))) {
                    task.cancel(true);
                }
            }, timeout.toMillis() + DISCOVERY_DEADLINE_GRACE_MS, TimeUnit.MILLISECONDS);
            deadlineRef.set(deadline);
            // Unlike connect, the executors are always shut down here, because the result is a
            // plain list that holds no connection.
            out.whenComplete((v, t) -> {
                if (v == null) {
                    task.cancel(true);
                }
                shutdownQuietly(io, timers);
            });
            io.execute(task);
        } catch (RejectedExecutionException e) {
            shutdownQuietly(io, timers);
            out.completeExceptionally(e);
        }
        return out;
    }

    private static void validateDiscovery(InetSocketAddress target, Duration timeout) {
        // An unresolved endpoint has a null address, which also fails the instanceof test.
        if (target == null || target.isUnresolved()
                || !(target.getAddress() instanceof Inet4Address)) {
            throw new IllegalArgumentException(
                    "discovery target must be a resolved IPv4 endpoint");
        }
        final InetAddress address = target.getAddress();
        if (address.isAnyLocalAddress()
                || address.getHostAddress().equals("255.255.255.255")) {
            throw new IllegalArgumentException(
                    "discovery target must not be broadcast: " + target);
        }
        // A multicast target must match both the group and DEFAULT_PORT. The right group on
        // another port is rejected.
        if (address.isMulticastAddress() && (
                !address.getHostAddress().equals(KnxClientConfig.DEFAULT_MULTICAST_GROUP)
                        || target.getPort() != KnxClientConfig.DEFAULT_PORT)) {
            // Only the system-setup multicast group is accepted.
            throw new IllegalArgumentException(
                    "unsupported multicast target " + target
                            + " - only " + KnxClientConfig.DEFAULT_MULTICAST_GROUP
                            + ':' + KnxClientConfig.DEFAULT_PORT);
        }
        // Multicast targets were already pinned to the fixed port, so only unicast needs the
        // zero-port check.
        if (!address.isMulticastAddress() && target.getPort() == 0) {
            throw new IllegalArgumentException(
                    "unicast discovery needs a nonzero port: " + target);
        }
        // A missing or overflowing timeout is rejected, as is one outside
        // the 1 ms .. 60 s range.
        final long milliseconds;
        try {
            // Null maps to 0 so it fails the range check. toMillis truncates, so 999 µs also
            // becomes 0 and is rejected, and negative values fail as well.
            milliseconds = timeout == null ? 0 : timeout.toMillis();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("discovery timeout overflows milliseconds", e);
        }
        if (milliseconds < 1 || milliseconds > 60_000) {
            throw new IllegalArgumentException(
                    "discovery timeout must be 1 ms .. 60 s: " + timeout);
        }
    }

    /** Blocking connect attempt. */
    interface ConnectAttempt {
        /**
         * Receives the per-call executors. It must return a non-null client, or the future fails.
         */
        KnxGroupClient open(KnxConnectionConfig config, ExecutorService io,
                            ScheduledExecutorService timers) throws Exception;
    }

    /** Blocking discovery runner. */
    @FunctionalInterface
    interface DiscoveryRunner {
        List<SearchResponse> discover(InetSocketAddress target, Duration timeout)
                throws Exception;
    }
}
