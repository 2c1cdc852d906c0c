package io.velradex.onpremise.agents.infra.time.sync.utils;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.time.sync.TimeClockServiceHandler;
import io.velradex.onpremise.agents.infra.time.sync.TimeSyncStatus;
import io.velradex.onpremise.agents.infra.utils.threads.TaskScheduler;

import java.time.Clock;
import java.time.Duration;

/**
 * Keeps the offset between the server's clock and the local one. getTimeClock() is the local clock
 * moved by the offset of the last successful sync (none yet: the local clock itself).
 */
public class TimeClockDispatcher {

    private static final Logger LOG = LogFactory.getLogger(TimeClockDispatcher.class);

    private final String agentId;
    private final TimeClockServiceHandler serviceHandler;
    private TaskScheduler scheduler;
    private volatile boolean syncDone;
    private volatile TimeSyncStatus timeSyncStatus;
    private volatile long offset_ms;

    private TimeClockDispatcher(String agentId, TimeClockServiceHandler serviceHandler) {
        this.agentId = agentId;
        this.serviceHandler = serviceHandler;
    }

    /**
     * Returns a new dispatcher. When enabled, the first sync has run before it returns and later ones
     * run every handler.getTimeSyncIntervalSec() seconds; when disabled, nothing syncs and it counts
     * as done.
     */
    public static TimeClockDispatcher getInstance(String agentId, TimeClockServiceHandler serviceHandler) {
        TimeClockDispatcher dispatcher = new TimeClockDispatcher(agentId, serviceHandler);
        if (serviceHandler.isEnabled()) {
            dispatcher.sync();
            dispatcher.scheduler = new TaskScheduler("sl-time-sync");
            dispatcher.scheduler.assignTaskForRepeatedExecution(dispatcher::sync,
                    TaskScheduler.toMillis(serviceHandler.getTimeSyncIntervalSec()));
        }
        dispatcher.syncDone = true;
        return dispatcher;
    }

    public static String createCockpitMessage(String reason) {
        return String.format("The agent could not sync its clock with the server (%s); its event times may be off.", reason);
    }

    public boolean isSyncDone() {
        return syncDone;
    }

    public boolean isEnabled() {
        return serviceHandler.isEnabled();
    }

    /**
     * The status of the last sync; null before the first.
     */
    public TimeSyncStatus getTimeSyncStatus() {
        return timeSyncStatus;
    }

    public Clock getTimeClock() {
        return Clock.offset(Clock.systemUTC(), Duration.ofMillis(offset_ms));
    }

    public void stop() {
        if (scheduler != null) {
            scheduler.stop();
        }
    }

    /**
     * The offset is the server time minus the local time halfway through the request.
     */
    private void sync() {
        long before_ms = System.currentTimeMillis();
        try {
            long server_ms = serviceHandler.getServerTime_ms();
            long after_ms = System.currentTimeMillis();
            offset_ms = server_ms - (before_ms + after_ms) / 2;
            timeSyncStatus = new TimeSyncStatus(after_ms, offset_ms, true);
            LOG.debug("Time sync of agent {} done, offset from the server: {} ms", agentId, offset_ms);
        } catch (Exception e) {
            LOG.warn("Time sync of agent {} failed: {}", agentId, e.toString());
            timeSyncStatus = new TimeSyncStatus(System.currentTimeMillis(), 0, false);
        }
    }
}
