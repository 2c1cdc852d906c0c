package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.env.AgentId;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;

/**
 * Holds who this agent is, for the headers of every request: the JSON of its
 * AgentIdentificationData goes into the {@code sl-metadata} header, the lab id into its own header.
 */
public class AgentIdentificationDataHolder {

    private static final AgentIdentificationData DATA = new AgentIdentificationData();
    private static String labId;

    static {
        DATA.setAgentId(AgentId.getAgentId());
    }

    public static synchronized void setAgentData(String agentType, String agentVersion) {
        DATA.setAgentType(agentType);
        DATA.setAgentVersion(agentVersion);
    }

    public static synchronized void setAgentData(String agentType, String agentVersion, String buildSessionId) {
        setAgentData(agentType, agentVersion);
        DATA.setBuildSessionId(buildSessionId);
    }

    public static synchronized void setLabId(String labId) {
        AgentIdentificationDataHolder.labId = labId;
    }

    public static synchronized String getLabId() {
        return labId;
    }

    /**
     * The value of the {@code sl-metadata} header.
     */
    public static synchronized String getMetadataJson() {
        return JsonObjectMapper.toJson(DATA);
    }
}
