/*
 * Sends the test listener's agent events through the inherited AgentEventsController engine, using
 * identity and connection values read from a TestListenerConfiguration. start() must be called
 * before any event goes out. It builds the agent descriptor, calls init with the token, server and
 * proxy, registers this controller with AgentLifeCycle, sends the start event and adds a shutdown
 * hook. The getToolInfo and getConfigProperties overrides give the base controller the tool name
 * and version and a flat map of settings.
 */
package io.velradex.onpremise.agents.testlistener.core;

import io.velradex.onpremise.agentevents.engine.AgentDescriptor;
import io.velradex.onpremise.agentevents.engine.AgentEventsController;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.AgentType;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;
import io.velradex.onpremise.agents.commons.lifecycle.events.AgentLifeCycle;
import io.velradex.onpremise.agents.infra.environment.DefaultEnvironmentInfo;
import io.velradex.onpremise.agents.logback.LogbackConfigurator;
import io.velradex.onpremise.agents.logs.config.LogConfigurationPropValueConverter;
import io.velradex.onpremise.agents.otel.OtelConfiguration;
import io.velradex.onpremise.agents.testlistener.config.TestListenerConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The test listener's agent events: the start event at start(), the shutdown event at JVM exit.
 */
public class TestListenerEventsController extends AgentEventsController {

    /**
     * Read on every call rather than copied, so each property map shows the configuration as it is
     * at that moment.
     */
    private final TestListenerConfiguration configuration;

    public TestListenerEventsController(TestListenerConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Registers this controller in AgentLifeCycle, sends the start event and adds a shutdown hook
     * that calls stop().
     */
    public void start() {
        AgentDescriptor descriptor = new AgentDescriptor(AgentType.TestListener, DefaultEnvironmentInfo.getAgentVersion(),
                configuration.getAppName(), configuration.getBuildSessionId(), null, configuration.getLabId(), false);
        // init comes before sendStartEvent so the token, server and proxy are in place before the
        // first event is sent.
        init(descriptor, configuration.getToken(), configuration.getServer(), configuration.getProxy());
        AgentLifeCycle.setAgentEventsController(this);
        sendStartEvent();
        // Added last, so the hook's stop() only runs for a controller whose start event was
        // already attempted.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "sl-agent-events-shutdown"));
    }

    @Override
    public AgentStartInfo.ToolInfo getToolInfo() {
        // The tool name is the enum constant's name, "TestListener", the same value the events
        // test reads back as agentType.
        return new AgentStartInfo.ToolInfo(AgentType.TestListener.name(), DefaultEnvironmentInfo.getAgentVersion());
    }

    /**
     * The otel and log configurations are rendered by their TypePropertyConverter, e.g.
     * "otelConfiguration=(enabled=true, ...)" or "otelConfiguration=null".
     */
    @Override
    public Map<String, String> getConfigProperties() {
        // LinkedHashMap keeps the properties in the order they are put.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("appName", configuration.getAppName());
        properties.put("buildSessionId", configuration.getBuildSessionId());
        properties.put("labId", configuration.getLabId());
        properties.put("server", configuration.getServer());
        properties.put("otelConfiguration",
                new OtelConfiguration.OtelConfigurationPropValueConverter("otelConfiguration", configuration.getOtelConfiguration()).toString());
        properties.put("logConfiguration",
                new LogConfigurationPropValueConverter("logConfiguration", LogbackConfigurator.getLogConfiguration()).toString());
        return properties;
    }
}
