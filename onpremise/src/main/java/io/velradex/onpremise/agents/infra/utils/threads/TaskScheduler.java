/*
 * Wraps a single-thread scheduled executor holding at most one repeating task; assign, cancel and
 * stop are synchronized so they do not interleave.
 */
package io.velradex.onpremise.agents.infra.utils.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs one task repeatedly on a single daemon thread named by the constructor argument.
 */
public class TaskScheduler {

    public interface Task {
        void run();
    }

    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledTask;

    public TaskScheduler(final String name) {
        this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                // Daemon threads do not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static long toMillis(int secs) {
        return TimeUnit.SECONDS.toMillis(secs);
    }

    /**
     * The task first runs after millis, then every millis. A task assigned before is cancelled.
     */
    public synchronized void assignTaskForRepeatedExecution(final Task task, long millis) {
        cancelTask();
        // Fixed-rate runs never overlap on the one thread; a slow run delays the next, and a run
        // that throws stops all later runs.
        scheduledTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        }, millis, millis, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancelTask() {
        if (scheduledTask != null) {
            // false lets a run already in progress finish rather than interrupting it.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

    public synchronized void stop() {
        cancelTask();
        // After shutdown the executor rejects new tasks, so the scheduler cannot be reused.
        executor.shutdown();
    }
}
