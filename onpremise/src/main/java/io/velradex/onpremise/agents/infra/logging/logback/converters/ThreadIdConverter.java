package io.velradex.onpremise.agents.infra.logging.logback.converters;

import io.velradex.dependencies.ch.qos.logback.classic.pattern.ClassicConverter;
import io.velradex.dependencies.ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * %tid: the id of the logging thread (the appenders encode in that thread).
 */
public class ThreadIdConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        return String.valueOf(Thread.currentThread().getId());
    }
}
