/*
 * Lombok generates the accessors; agentTechnology defaults to "java" unless it is set.
 */
package io.velradex.onpremise.agents.infra.http.api;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class AgentIdentificationData {
    String agentId;
    String agentType;
    String agentVersion;
    String buildSessionId;
    String agentTechnology = "java";
}
