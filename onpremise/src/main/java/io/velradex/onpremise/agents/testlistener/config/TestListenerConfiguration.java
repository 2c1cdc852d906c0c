package io.velradex.onpremise.agents.testlistener.config;

import io.velradex.onpremise.agents.infra.configuration.SLAgentConfiguration;
import io.velradex.onpremise.agents.otel.OtelConfiguration;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The test listener's running configuration: the settings it started with (token, server, proxy,
 * customer, app, lab and build session) and the otel part the server gives.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TestListenerConfiguration extends SLAgentConfiguration {
    private String customerId;
    private String appName;
    private String labId;
    private String buildSessionId;
    private OtelConfiguration otelConfiguration;
}
