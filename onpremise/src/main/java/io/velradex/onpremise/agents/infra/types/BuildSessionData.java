package io.velradex.onpremise.agents.infra.types;

import lombok.Data;

/**
 * The build session the server assigns to a lab id.
 */
@Data
public class BuildSessionData {
    private String buildSessionId;
}
