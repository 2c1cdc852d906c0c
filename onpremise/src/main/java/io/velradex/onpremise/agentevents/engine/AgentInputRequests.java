/*
 * Holds the request shapes that feed AgentEventsFactory's event builders. Lombok's @Data adds
 * getters, setters, equals, hashCode and toString, and @AllArgsConstructor adds a constructor
 * taking the fields in declaration order.
 */
package io.velradex.onpremise.agentevents.engine;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentEventCode;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;
import io.velradex.onpremise.agents.infra.configuration.SLAgentConfiguration;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Map;

/**
 * What the controller hands to AgentEventsFactory to build an event.
 */
public class AgentInputRequests {

    /**
     * createAgentStartedEvent copies all four fields into an AgentStartInfo.
     */
    @Data
    @AllArgsConstructor
    public static class AgentStartRequest {
        private String agentId;
        private AgentDescriptor agentDescriptor;
        private Map<String, String> configProperties;
        private AgentStartInfo.ToolInfo toolInfo;
    }

    /**
     * This class has no Lombok all-args constructor. Its own constructor wraps the code and text
     * in an AgentMessageData, which createAgentMessageEvent turns into an event typed by that
     * code.
     */
    @Data
    public static class AgentMessageRequest {
        private String agentId;
        private AgentDescriptor agentDescriptor;
        private AgentMessageData data;

        public AgentMessageRequest(String agentId, AgentDescriptor agentDescriptor, AgentEventCode eventCode, String msg) {
            this.agentId = agentId;
            this.agentDescriptor = agentDescriptor;
            this.data = new AgentMessageData(eventCode, msg);
        }
    }

    @Data
    @AllArgsConstructor
    public static class AgentMessageData {
        private AgentEventCode eventCode;
        private String message;
    }

    /**
     * createAgentConfigChangedEvent turns the configuration into a JSON map and drops "token"
     * before sending it.
     */
    @Data
    @AllArgsConstructor
    public static class AgentConfigChangeRequest {
        private String agentId;
        private AgentDescriptor agentDescriptor;
        private SLAgentConfiguration configuration;
    }
}
