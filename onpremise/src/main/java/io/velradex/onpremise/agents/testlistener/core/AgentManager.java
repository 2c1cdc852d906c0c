/*
 * Completes the test listener's configuration and publishes it as the shared instance: init asks
 * the server for its configuration, keeps only the otel part, then overlays any sl.otel.* system
 * properties. Calling init again replaces the instance with the new configuration.
 */
package io.velradex.onpremise.agents.testlistener.core;

import io.velradex.onpremise.agents.commons.configuration.service.proxy.ConfigurationServiceProxy;
import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.otel.OtelConfiguration;
import io.velradex.onpremise.agents.testlistener.config.TestListenerConfiguration;

import java.util.function.Consumer;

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

    /**
     * Volatile, so a thread calling getInstance sees the instance set by init without taking the
     * lock.
     */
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
            // Only the otel part of the answer is used; the other fields of the passed
            // configuration stay as the caller set them.
            TestListenerConfiguration fromServer = new ConfigurationServiceProxy(configuration.getToken(), configuration.getServer(), configuration.getProxy())
                    .getConfiguration(TestListenerConfiguration.class, configuration.getAppName(), configuration.getBuildSessionId(), configuration.getLabId());
            if (fromServer != null) {
                configuration.setOtelConfiguration(fromServer.getOtelConfiguration());
            }
        } catch (Exception e) {
            // Any exception, even one from building the proxy, is logged and swallowed so startup
            // goes on with the local settings.
            CONSOLE_LOG.error("Failed to load the configuration from the server; going on without it. Error: {}", e.toString());
        }
        // Runs in both outcomes, so properties overlay the server's otel part or an empty one.
        configuration.setOtelConfiguration(applyOtelSettings(configuration.getOtelConfiguration()));
        instance = new AgentManager(configuration);
        return instance;
    }

    /**
     * The server's otel configuration with the sl.otel.* settings that are set; null when there is
     * neither.
     */
    private static OtelConfiguration applyOtelSettings(OtelConfiguration fromServer) {
        OtelConfiguration otel = (fromServer != null) ? fromServer : new OtelConfiguration();
        // The non-short-circuit | runs every setIfGiven; with || the first property found would
        // skip the rest. E.g. no server part and only sl.otel.endpoint set: a new object gets the
        // endpoint and anySet is true.
        boolean anySet = setIfGiven(SL_OTEL_ENABLED, value -> otel.setEnabled(Boolean.valueOf(value)))
                | setIfGiven(SL_OTEL_LOAD_EMBEDDED_AGENT, value -> otel.setLoadEmbeddedAgent(Boolean.valueOf(value)))
                | setIfGiven(SL_OTEL_ENDPOINT, otel::setEndpoint)
                | setIfGiven(SL_OTEL_AUTH_KEY, otel::setAuthKey)
                | setIfGiven(SL_OTEL_EXPORTER_TYPE, otel::setExporterType)
                | setIfGiven(SL_OTEL_LOG_CONTEXT_PROPAGATOR_ENABLED, value -> otel.setLogContextPropagatorEnabled(Boolean.valueOf(value)));
        // E.g. server unreachable and no sl.otel.* property: otel is a fresh object but anySet is
        // false, so null is stored.
        return (fromServer != null || anySet) ? otel : null;
    }

    private static boolean setIfGiven(String name, Consumer<String> setter) {
        String value = System.getProperty(name);
        // An empty value still counts as given; Boolean.valueOf reads anything but "true" in any
        // case as false.
        if (value != null) {
            setter.accept(value);
        }
        return value != null;
    }
}
