package io.velradex.onpremise.agentevents.engine;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.EndBuildEventRequest;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentEvent;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.threads.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queued events go to the server in one batch every SEND_INTERVAL_SECS; start, shutdown and urgent
 * events go at once. A failed send is logged and its events are dropped.
 */
public class AgentEventsDispatcher {

    private static final Logger LOG = LogFactory.getLogger(AgentEventsDispatcher.class);

    private static final int SEND_INTERVAL_SECS = 5;

    private final String agentId;
    private final AgentDescriptor agentDescriptor;
    private final AgentEventServiceHandler serviceHandler;
    private final TaskScheduler scheduler = new TaskScheduler("sl-agent-events");
    private final List<AgentEvent> queue = new ArrayList<>();

    public AgentEventsDispatcher(String agentId, AgentDescriptor agentDescriptor, AgentEventServiceHandler serviceHandler) {
        this.agentId = agentId;
        this.agentDescriptor = agentDescriptor;
        this.serviceHandler = serviceHandler;
        scheduler.assignTaskForRepeatedExecution(this::sendQueuedEvents, TaskScheduler.toMillis(SEND_INTERVAL_SECS));
    }

    public void addEvent(AgentEvent event) {
        synchronized (queue) {
            queue.add(event);
        }
    }

    public void sendStartEvent(AgentEvent event) {
        LOG.info("Sending start event of agent {} {}", agentId, agentDescriptor);
        serviceHandler.sendEvents(Collections.singletonList(event));
    }

    /**
     * Sends the queued events and the shutdown event in one batch.
     */
    public void sendShutdownEvent(AgentEvent event) {
        LOG.info("Sending shutdown event of agent {}", agentId);
        List<AgentEvent> events = takeQueuedEvents();
        events.add(event);
        serviceHandler.sendEvents(events);
    }

    /**
     * Sent at once; with queueOnFailure a failed send puts the event in the queue for the next
     * batch.
     */
    public void handleUrgentEvent(AgentEvent event, boolean queueOnFailure) {
        boolean sent = serviceHandler.sendEvents(Collections.singletonList(event));
        if (!sent && queueOnFailure) {
            addEvent(event);
        }
    }

    public boolean sendBuildEndEvent(EndBuildEventRequest request) {
        return serviceHandler.sendBuildEnd(request);
    }

    /**
     * Stops the batch timer; events still queued are not sent.
     */
    public void stop() {
        scheduler.stop();
    }

    private void sendQueuedEvents() {
        List<AgentEvent> events = takeQueuedEvents();
        if (!events.isEmpty()) {
            serviceHandler.sendEvents(events);
        }
    }

    private List<AgentEvent> takeQueuedEvents() {
        synchronized (queue) {
            List<AgentEvent> events = new ArrayList<>(queue);
            queue.clear();
            return events;
        }
    }
}
