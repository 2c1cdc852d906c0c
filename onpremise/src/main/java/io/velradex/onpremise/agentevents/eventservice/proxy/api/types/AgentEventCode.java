/*
 * Lists the event types the agent sends; each constant's name becomes the event's "type"
 * attribute.
 */
package io.velradex.onpremise.agentevents.eventservice.proxy.api.types;

public enum AgentEventCode implements IAgentEventType {
    AGENT_STARTED,
    AGENT_SHUTDOWN,
    AGENT_PING,
    AGENT_CONFIG_CHANGED,
    GENERIC_ERROR,
    GENERIC_ERROR_SUPERUSER,
    GENERIC_WARNING,
    GENERIC_WARNING_SUPERUSER,
    GENERIC_MESSAGE,
    GENERIC_MESSAGE_SUPERUSER,
    TIME_SYNC_FAILED_WARNING
}
