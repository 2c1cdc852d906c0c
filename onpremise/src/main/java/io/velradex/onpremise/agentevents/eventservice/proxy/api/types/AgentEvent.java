package io.velradex.onpremise.agentevents.eventservice.proxy.api.types;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Sent as JSON: {"type": "AGENT_STARTED", "utcTimestamp_ms": 1700000000000, "data": ...}. data is
 * null for events that carry nothing.
 */
@Data
@AllArgsConstructor
public class AgentEvent {
    private IAgentEventType type;
    private long utcTimestamp_ms;
    private Object data;
}
