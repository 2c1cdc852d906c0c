package io.velradex.onpremise.agentevents.eventservice.proxy.api.types;

/**
 * Events whose data is a single string.
 */
public class StringDataEvents {

    /**
     * Stamped with the local clock, since the server's clock is what could not be reached.
     */
    public static class TimeSyncFailedWarning extends AgentEvent {
        public TimeSyncFailedWarning(String message) {
            super(AgentEventCode.TIME_SYNC_FAILED_WARNING, System.currentTimeMillis(), message);
        }
    }
}
