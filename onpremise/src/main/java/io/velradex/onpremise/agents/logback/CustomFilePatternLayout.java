package io.velradex.onpremise.agents.logback;

import io.velradex.dependencies.ch.qos.logback.classic.PatternLayout;
import io.velradex.onpremise.agents.infra.env.AgentId;
import io.velradex.onpremise.agents.infra.environment.DefaultEnvironmentInfo;

/**
 * The log file layout: each file starts with the agent's version, id and log configuration.
 */
public class CustomFilePatternLayout extends PatternLayout {

    @Override
    public String getFileHeader() {
        return String.format(CustomContextInitilizer.LOGGER_START_MESSAGE_FMT, DefaultEnvironmentInfo.getAgentVersion(),
                AgentId.getAgentId(), LogbackConfigurator.getLogConfiguration());
    }
}
