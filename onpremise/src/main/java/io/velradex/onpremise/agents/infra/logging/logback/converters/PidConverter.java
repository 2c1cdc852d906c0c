/*
 * A logback pattern converter that writes the process id into each line, computed once when the
 * class loads.
 */
package io.velradex.onpremise.agents.infra.logging.logback.converters;

import io.velradex.dependencies.ch.qos.logback.classic.pattern.ClassicConverter;
import io.velradex.dependencies.ch.qos.logback.classic.spi.ILoggingEvent;

import java.lang.management.ManagementFactory;

/**
 * %pid: the process id.
 */
public class PidConverter extends ClassicConverter {

    // The runtime name is "<pid>@<host>".
    private static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

    @Override
    public String convert(ILoggingEvent event) {
        // The same cached value for every event; nothing is looked up per line.
        return PID;
    }
}
