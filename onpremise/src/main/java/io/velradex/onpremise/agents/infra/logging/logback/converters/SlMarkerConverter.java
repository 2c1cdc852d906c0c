/*
 * A logback pattern converter that writes the constant LogbackConfigurator.VELRADEX_MARKER into
 * each log line.
 */
package io.velradex.onpremise.agents.infra.logging.logback.converters;

import io.velradex.dependencies.ch.qos.logback.classic.pattern.ClassicConverter;
import io.velradex.dependencies.ch.qos.logback.classic.spi.ILoggingEvent;
import io.velradex.onpremise.agents.logback.LogbackConfigurator;

/**
 * %slMaker: marks the line as the agent's.
 */
public class SlMarkerConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        // The event is ignored, so the output is the same for every line.
        return LogbackConfigurator.VELRADEX_MARKER;
    }
}
