package io.velradex.onpremise.agentevents.eventservice.proxy.api.types;

/**
 * The type of an agent event, sent as its name in the event's "type" attribute.
 */
public interface IAgentEventType {
}
