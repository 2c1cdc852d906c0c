package io.velradex.onpremise.agents.infra.env;

import java.util.UUID;

/**
 * One id per JVM. It lives in a system property because the class is loaded twice (by the system
 * and by the bootstrap class loader) and the two copies share no static state.
 */
public final class AgentId {

    public static final String AGENT_ID_PROPERTY = "sl.agentId";

    private AgentId() {
    }

    public static String getAgentId() {
        String agentId = System.getProperty(AGENT_ID_PROPERTY);
        if (agentId == null) {
            // putIfAbsent is atomic, so concurrent first calls end up with the same id.
            System.getProperties().putIfAbsent(AGENT_ID_PROPERTY, UUID.randomUUID().toString());
            agentId = System.getProperty(AGENT_ID_PROPERTY);
        }
        return agentId;
    }
}
