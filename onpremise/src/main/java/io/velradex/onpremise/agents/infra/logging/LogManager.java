package io.velradex.onpremise.agents.infra.logging;

public interface LogManager {

    /**
     * Sets the named logger of the agent's logging to DEBUG.
     */
    void httpLogsDebugOn(String loggerName);
}
