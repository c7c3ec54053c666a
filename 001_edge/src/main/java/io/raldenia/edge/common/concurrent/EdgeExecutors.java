/*
 * Static factories for named thread factories and executors. Virtual threads serve per-task work,
 * and daemon platform threads serve scheduling; daemon threads do not keep the JVM from exiting.
 */
package io.raldenia.edge.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class EdgeExecutors {

    private EdgeExecutors() {
    }

    public static ThreadFactory newVirtualThreadFactory(final String namePrefix) {
        // Names carry a counter that starts at 0, so the prefix "poll" gives poll-0, poll-1 and so
        // on.
        return Thread.ofVirtual().name(namePrefix + "-", 0).factory();
    }

    /**
     * Executor that runs every submitted task on a fresh virtual thread.
     */
    public static ExecutorService newVirtualThreadPerTaskExecutor(final String namePrefix) {
        return Executors.newThreadPerTaskExecutor(newVirtualThreadFactory(namePrefix));
    }

    public static ThreadFactory newDaemonThreadFactory(final String namePrefix) {
        return Thread.ofPlatform().daemon(true).name(namePrefix + "-", 0).factory();
    }

    /**
     * A single thread, named exactly name with no counter, runs every scheduled task one at a
     * time.
     */
    public static ScheduledExecutorService newDaemonScheduler(final String name) {
        return Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().daemon(true).name(name).factory());
    }
}
