package io.velradex.onpremise.agents.testlistener.core;

import io.velradex.onpremise.agents.commons.configuration.service.proxy.ConfigurationServiceProxy;
import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.otel.OtelConfiguration;
import io.velradex.onpremise.agents.testlistener.config.TestListenerConfiguration;

import static io.velradex.onpremise.agents.otel.SlOpentelemetryProperties.SL_OTEL_AUTH_KEY;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryProperties.SL_OTEL_ENABLED;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryProperties.SL_OTEL_ENDPOINT;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryProperties.SL_OTEL_EXPORTER_TYPE;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryProperties.SL_OTEL_LOAD_EMBEDDED_AGENT;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryProperties.SL_OTEL_LOG_CONTEXT_PROPAGATOR_ENABLED;

/**
 * Holds the running test listener's configuration. getInstance is null until the core has started.
 */
public class AgentManager {
    private static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();

    private static volatile AgentManager instance;

    private final TestListenerConfiguration configurationData;

    private AgentManager(TestListenerConfiguration configurationData) {
        this.configurationData = configurationData;
    }

    public static AgentManager getInstance() {
        return instance;
    }

    public TestListenerConfiguration getConfigurationData() {
        return configurationData;
    }

    /**
     * Completes the configuration with the server's otel part, then with the sl.otel.* settings
     * that are set. A server that cannot be reached leaves the otel part to those settings.
     */
    public static synchronized AgentManager init(TestListenerConfiguration configuration) {
        try {
            TestListenerConfiguration fromServer = new ConfigurationServiceProxy(configuration.getToken(), configuration.getServer(), configuration.getProxy())
                    .getConfiguration(TestListenerConfiguration.class, configuration.getAppName(), configuration.getBuildSessionId(), configuration.getLabId());
            if (fromServer != null) {
                configuration.setOtelConfiguration(fromServer.getOtelConfiguration());
            }
        } catch (Exception e) {
            CONSOLE_LOG.error("Failed to load the configuration from the server; going on without it. Error: {}", e.toString());
        }
        configuration.setOtelConfiguration(applyOtelSettings(configuration.getOtelConfiguration()));
        instance = new AgentManager(configuration);
        return instance;
    }

    private static OtelConfiguration applyOtelSettings(OtelConfiguration otel) {
        String[] names = {SL_OTEL_ENABLED, SL_OTEL_LOAD_EMBEDDED_AGENT, SL_OTEL_ENDPOINT, SL_OTEL_AUTH_KEY, SL_OTEL_EXPORTER_TYPE, SL_OTEL_LOG_CONTEXT_PROPAGATOR_ENABLED};
        for (String name : names) {
            String value = System.getProperty(name);
            if (value == null) {
                continue;
            }
            otel = (otel != null) ? otel : new OtelConfiguration();
            if (SL_OTEL_ENABLED.equals(name)) {
                otel.setEnabled(Boolean.valueOf(value));
            } else if (SL_OTEL_LOAD_EMBEDDED_AGENT.equals(name)) {
                otel.setLoadEmbeddedAgent(Boolean.valueOf(value));
            } else if (SL_OTEL_ENDPOINT.equals(name)) {
                otel.setEndpoint(value);
            } else if (SL_OTEL_AUTH_KEY.equals(name)) {
                otel.setAuthKey(value);
            } else if (SL_OTEL_EXPORTER_TYPE.equals(name)) {
                otel.setExporterType(value);
            } else {
                otel.setLogContextPropagatorEnabled(Boolean.valueOf(value));
            }
        }
        return otel;
    }
}
