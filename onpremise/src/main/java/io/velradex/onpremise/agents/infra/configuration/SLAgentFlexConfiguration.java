package io.velradex.onpremise.agents.infra.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A configuration whose token and build session id may also come from files.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SLAgentFlexConfiguration extends SLAgentConfiguration {
    private String tokenFile;
    private String buildSessionId;
    private String buildSessionIdFile;
}
