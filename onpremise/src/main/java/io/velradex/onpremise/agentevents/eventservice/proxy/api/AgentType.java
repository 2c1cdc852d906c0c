package io.velradex.onpremise.agentevents.eventservice.proxy.api;

/**
 * The kind of agent that sends events; its name goes into the sl-metadata header.
 */
public enum AgentType {
    TestListener
}
