package io.velradex.onpremise.agents.infra.logging;

import io.velradex.dependencies.ch.qos.logback.classic.LoggerContext;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.dependencies.org.slf4j.LoggerFactory;
import io.velradex.dependencies.org.slf4j.helpers.NOPLogger;
import io.velradex.onpremise.agents.logback.CustomContextInitilizer;
import io.velradex.onpremise.agents.logback.LogbackConfigurator;

/**
 * Entry point of the agent's logging. The agent's loggers live in the relocated logback context,
 * which the first call configures from the sl.log.* settings (LogbackLogConfiguration).
 */
public final class LogFactory {

    private static final String LOGBACK_CONTEXT_CLASS = "io.velradex.dependencies.ch.qos.logback.classic.LoggerContext";

    private static volatile LogManager logManager = new DefaultLogManager();
    private static volatile Level consoleLogLevel;

    private LogFactory() {
    }

    /**
     * The -javaagent jar holds no logback, only the core jar does: the bootstrapper's loggers, made
     * before the core jar is appended, are silent, so that no copy of logback's classes comes from
     * the system class loader, where the core's logback looks up its converters by name.
     */
    public static Logger getLogger(Class<?> clazz) {
        try {
            Class.forName(LOGBACK_CONTEXT_CLASS, false, LogFactory.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return NOPLogger.NOP_LOGGER;
        }
        getLoggerContext();
        return LoggerFactory.getLogger(clazz);
    }

    public static ConsoleLogger createConsoleLogger() {
        return new ConsoleLogger(null);
    }

    public static ConsoleLogger createConsoleLogger(String name) {
        return new ConsoleLogger(name);
    }

    public static void bindLogManager(LogManager manager) {
        logManager = manager;
    }

    public static LogManager getLogManager() {
        return logManager;
    }

    public static void setConsoleLogLevel(Level level) {
        consoleLogLevel = level;
    }

    static Level getConsoleLogLevel() {
        return consoleLogLevel;
    }

    static LoggerContext getLoggerContext() {
        return Logback.getLoggerContext();
    }

    /**
     * The logback side, apart: LogFactory itself must link where logback is missing.
     */
    private static final class Logback {
        private static volatile boolean configured;

        /**
         * The relocated logback context, configured once. Sending logs forces the level, so that
         * sl.log.sendIntervalMin alone has lines to send.
         */
        static LoggerContext getLoggerContext() {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            if (!configured) {
                synchronized (Logback.class) {
                    if (!configured) {
                        // Set first: nothing called below may configure again.
                        configured = true;
                        LogbackConfigurator.tryConfigureForSendLogsOnShutdown();
                        CustomContextInitilizer initializer = new CustomContextInitilizer();
                        initializer.setContext(context);
                        initializer.configure(context);
                    }
                }
            }
            return context;
        }
    }
}
