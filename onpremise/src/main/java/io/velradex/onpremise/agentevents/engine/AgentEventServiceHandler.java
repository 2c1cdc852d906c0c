/*
 * Posts agent events and the build-end notice to the server through the HTTP client inherited from
 * SLServiceProxy. Each sender turns any exception into a logged error and a false result, so
 * callers such as AgentEventsDispatcher decide what to do about a failure, for example re-queueing
 * an urgent event.
 */
package io.velradex.onpremise.agentevents.engine;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.EndBuildEventRequest;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentEvent;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLServiceProxy;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.util.List;

/**
 * Sends agent events to the server. The senders never throw: a failure is logged and reported as
 * false.
 */
public class AgentEventServiceHandler extends SLServiceProxy {

    private static final Logger LOG = LogFactory.getLogger(AgentEventServiceHandler.class);

    /**
     * Both paths are appended to getServer(), so the server value must not end in a slash.
     */
    public static final String AGENT_EVENTS_URL = "/v3/agents/agent-events";
    public static final String BUILD_END_URL = "/v3/agents/buildend";

    public AgentEventServiceHandler(String token, String server, String proxy) {
        // The flag is true here, while ConfigurationServiceProxy passes false for the same
        // parameter.
        super(token, server, proxy, true);
    }

    public boolean sendEvents(List<AgentEvent> events) {
        try {
            // Void.class means the response body is not turned into data. Only whether the call
            // threw matters.
            getHttpClient().sendPostRequest(new SLHttpRequest<>(getTag(), getServer() + AGENT_EVENTS_URL, events, Void.class));
            return true;
        } catch (Exception e) {
            // The count is logged instead of the events themselves, so a failed batch leaves only
            // its size in the log.
            LOG.error("Failed to send {} agent events. Error:", events.size(), e);
            return false;
        }
    }

    public boolean sendBuildEnd(EndBuildEventRequest request) {
        try {
            getHttpClient().sendPostRequest(new SLHttpRequest<>(getTag(), getServer() + BUILD_END_URL, request, Void.class));
            return true;
        } catch (Exception e) {
            LOG.error("Failed to send the build end event. Error:", e);
            return false;
        }
    }

    @Override
    public String getTag() {
        // This tag goes into every request this handler sends.
        return "AE";
    }
}
