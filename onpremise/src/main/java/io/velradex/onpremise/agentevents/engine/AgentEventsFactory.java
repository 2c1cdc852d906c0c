package io.velradex.onpremise.agentevents.engine;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentEvent;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentEventCode;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;

import java.time.Clock;
import java.util.Map;

/**
 * Every event is stamped with clock.millis(); the clock comes from TimeClockDispatcher.getTimeClock().
 */
public class AgentEventsFactory {

    public static AgentEvent createAgentStartedEvent(AgentInputRequests.AgentStartRequest request, Clock clock) {
        AgentStartInfo startInfo = new AgentStartInfo(request.getAgentId(), request.getAgentDescriptor(),
                request.getConfigProperties(), request.getToolInfo());
        return new AgentEvent(AgentEventCode.AGENT_STARTED, clock.millis(), startInfo);
    }

    public static AgentEvent createAgentShutdownEvent(Clock clock) {
        return createSimpleEvent(AgentEventCode.AGENT_SHUTDOWN, clock);
    }

    /**
     * The event's type is the message's code and its data the message text.
     */
    public static AgentEvent createAgentMessageEvent(AgentInputRequests.AgentMessageData data, Clock clock) {
        return new AgentEvent(data.getEventCode(), clock.millis(), data.getMessage());
    }

    /**
     * Returns null for a code whose event needs data: only AGENT_SHUTDOWN carries none.
     */
    public static AgentEvent createSimpleEvent(AgentEventCode eventCode, Clock clock) {
        if (eventCode == AgentEventCode.AGENT_SHUTDOWN) {
            return new AgentEvent(eventCode, clock.millis(), null);
        }
        return null;
    }

    public static AgentEvent createAgentPingEvent(String labId, Clock clock) {
        return new AgentEvent(AgentEventCode.AGENT_PING, clock.millis(), labId);
    }

    /**
     * The data is the configuration's attributes without the token.
     */
    public static AgentEvent createAgentConfigChangedEvent(AgentInputRequests.AgentConfigChangeRequest request, Clock clock) {
        Map<?, ?> attributes = JsonObjectMapper.fromJson(JsonObjectMapper.toJson(request.getConfiguration()), Map.class);
        attributes.remove("token");
        return new AgentEvent(AgentEventCode.AGENT_CONFIG_CHANGED, clock.millis(), attributes);
    }
}
