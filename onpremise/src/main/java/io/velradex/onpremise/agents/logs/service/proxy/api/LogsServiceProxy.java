package io.velradex.onpremise.agents.logs.service.proxy.api;

/**
 * Sends the agent's log lines to the server; true when they were accepted.
 */
public interface LogsServiceProxy {

    boolean sendLogs(String customerId, String appName, LogData log);

    boolean sendLogs(String customerId, String appName, String labId, LogData log);
}
