package io.velradex.onpremise.agents.ftv;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.AgentType;
import io.velradex.onpremise.agents.bootstrapping.ftv.settings.SLSettings;
import io.velradex.onpremise.agents.commons.defaultfiles.DefaultFileResolver;
import io.velradex.onpremise.agents.commons.main.PreMainHelper;
import io.velradex.onpremise.agents.infra.configuration.CIProps;
import io.velradex.onpremise.agents.infra.environment.DefaultEnvironmentInfo;
import io.velradex.onpremise.agents.infra.http.api.AgentIdentificationDataHolder;
import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.ArgumentFileReader;
import io.velradex.onpremise.agents.logback.LogbackConfigurator;
import io.velradex.onpremise.agents.testlistener.config.TestListenerConfiguration;
import io.velradex.onpremise.agents.testlistener.core.AgentManager;
import io.velradex.onpremise.agents.testlistener.core.TestListenerEventsController;

import java.lang.instrument.Instrumentation;

/**
 * The core agent, run from the embedded core jar: it resolves the settings with the build session,
 * starts AgentManager with the running configuration, the agent's logs and its agent events.
 */
public class FtvAgent {
    private static final String COMPONENT_NAME = "VelraDex FTV Agent";
    private static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        ConsoleLogger.initComponentTag(COMPONENT_NAME);
        // This copy of the holder is not the bootstrapper's: the core's requests carry it too.
        AgentIdentificationDataHolder.setAgentData(AgentType.TestListener.name(), DefaultEnvironmentInfo.getAgentVersion());
        AgentIdentificationDataHolder.setLabId(CIProps.getProperty("sl.labId"));
        SLSettings settings = new SLSettings(agentArgs, true);
        if (!settings.execute()) {
            return;
        }
        TestListenerConfiguration configuration = AgentManager.init(createConfiguration(settings)).getConfigurationData();
        LogbackConfigurator.initSLAppender(configuration, configuration.getCustomerId(), configuration.getAppName(), configuration.getLabId());
        new TestListenerEventsController(configuration).start();
    }

    /**
     * The command-line start has no task but to show how the agent is attached.
     */
    public static void main(String[] args) {
        ConsoleLogger.initComponentTag(COMPONENT_NAME);
        CONSOLE_LOG.status(PreMainHelper.buildAgentVersionMessage(COMPONENT_NAME));
        CONSOLE_LOG.status(String.format("Attach it to an application's JVM with: -javaagent:%s=sl.token=<token>,sl.appName=<app name>",
                System.getProperty("sl.bootstrapperJarLocation")));
    }

    private static TestListenerConfiguration createConfiguration(SLSettings settings) {
        TestListenerConfiguration configuration = new TestListenerConfiguration();
        configuration.setToken(settings.getToken());
        configuration.setServer(CIProps.getProperty("sl.server"));
        configuration.setProxy(CIProps.getProperty("sl.proxy"));
        configuration.setCustomerId(settings.getTokenData().getCustomerId());
        configuration.setAppName(CIProps.getProperty("sl.appName"));
        configuration.setLabId(CIProps.getProperty("sl.labId"));
        // The same sources BuildSessionIdResolver accepted: the property, else the file.
        String bsIdFile = new DefaultFileResolver().resolveBsIdFileLocation(settings.getWebAppSettings());
        configuration.setBuildSessionId(ArgumentFileReader.resolve(CIProps.getProperty("sl.buildSessionId"), bsIdFile));
        return configuration;
    }
}
