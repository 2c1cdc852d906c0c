/*
 * Built by AgentEventsFactory.createAgentStartedEvent from an AgentStartRequest, field for field,
 * and carried as the AGENT_STARTED event's data.
 */
package io.velradex.onpremise.agentevents.eventservice.proxy.api.types;

import io.velradex.onpremise.agentevents.engine.AgentDescriptor;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Map;

/**
 * The data of the AGENT_STARTED event.
 */
@Data
@AllArgsConstructor
public class AgentStartInfo {
    private String agentId;
    private AgentDescriptor agentDescriptor;
    private Map<String, String> configProperties;
    private ToolInfo toolInfo;

    /**
     * Holds the name and version of a tool.
     */
    @Data
    @AllArgsConstructor
    public static class ToolInfo {
        private String name;
        private String version;
    }
}
