package io.velradex.onpremise.agents.infra.configuration;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What every agent needs to reach the server.
 */
@Data
@NoArgsConstructor
public class SLAgentConfiguration {
    private String token;
    private String server;
    private String proxy;
}
