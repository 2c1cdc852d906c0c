/*
 * Raises a named logger to DEBUG in the agent's logback context, which getLoggerContext configures
 * on first use.
 */
package io.velradex.onpremise.agents.infra.logging;

import io.velradex.dependencies.ch.qos.logback.classic.Level;

public class DefaultLogManager implements LogManager {

    @Override
    public void httpLogsDebugOn(String loggerName) {
        LogFactory.getLoggerContext().getLogger(loggerName).setLevel(Level.DEBUG);
    }
}
