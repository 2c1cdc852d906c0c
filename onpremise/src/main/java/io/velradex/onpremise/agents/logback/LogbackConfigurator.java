/*
 * Enum singleton that holds the agent's logging configuration and one shared instance each of the
 * console, rolling-file and SL appenders, which CustomContextInitilizer fetches through the static
 * getters. Static helpers toggle the sl.logback system property, forward auto-configuration to the
 * LogbackLogConfiguration, and initialise the SLAppender while registering a JVM shutdown hook
 * that stops it. Instance methods cast the SLF4J logger factory to logback's LoggerContext to
 * adjust levels, and hand per-logger appender setup to a new CustomContextInitilizer.
 */
package io.velradex.onpremise.agents.logback;

import io.velradex.dependencies.ch.qos.logback.classic.Level;
import io.velradex.dependencies.ch.qos.logback.classic.Logger;
import io.velradex.dependencies.ch.qos.logback.classic.LoggerContext;
import io.velradex.dependencies.ch.qos.logback.classic.spi.ILoggingEvent;
import io.velradex.dependencies.ch.qos.logback.core.ConsoleAppender;
import io.velradex.dependencies.ch.qos.logback.core.rolling.RollingFileAppender;
import io.velradex.dependencies.org.slf4j.LoggerFactory;
import io.velradex.onpremise.agents.infra.configuration.SLAgentConfiguration;
import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.logs.config.LogbackLogConfiguration;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public enum LogbackConfigurator {

    // implemented as a singleton.

    INSTANCE;


    public static final String VELRADEX_MARKER = "VELRADEX";

    public static final String SL_LOGBACK = "sl.logback";

    private LogbackLogConfiguration logConfig;

    private RollingFileAppender<ILoggingEvent> rollingFileAppender;
    private ConsoleAppender<ILoggingEvent> consoleAppender;
    private SLAppender slAppender;

    /**
     * Guards the shutdown hook so the SLAppender is stopped at most once, even when several hooks
     * were registered.
     */
    private AtomicBoolean isShutdown;

    private LogbackConfigurator() {
        // Defaults stay in effect until setLogConfiguration replaces them. Appenders already
        // started are not reconfigured by a later replacement, because the configure steps skip
        // started appenders.
        this.logConfig = new LogbackLogConfiguration(); // set with default values

        this.rollingFileAppender = new RollingFileAppender<>();
        this.consoleAppender = new ConsoleAppender<>();
        this.slAppender = new SLAppender();

        this.isShutdown = new AtomicBoolean();
    }

    public static void activateSLLogbackConfiguration() {
        SystemPropertiesHelper.setProperty(SL_LOGBACK, true);
    }

    public static void clearSLLogbackConfiguration() {
        System.clearProperty(SL_LOGBACK);
    }

    public static void tryConfigureForSendLogsOnShutdown() {
        INSTANCE.logConfig.autoConfigureSendLogsOnShutdown();
    }

    public static void autoConfigureSendLogsByTimer() {
        INSTANCE.logConfig.autoConfigureSendLogsByTimer();
    }

    public static void autoConfigure() {
        INSTANCE.logConfig.autoConfigure();
    }

    public static LogbackLogConfiguration getLogConfiguration() {
        return INSTANCE.logConfig;
    }

    public static void setLogConfiguration(LogbackLogConfiguration logConfig) {
        INSTANCE.logConfig = logConfig;
    }

    public static RollingFileAppender<ILoggingEvent> getRollingFileAppender() {
        return INSTANCE.rollingFileAppender;
    }

    public static ConsoleAppender<ILoggingEvent> getConsoleAppender() {
        return INSTANCE.consoleAppender;
    }

    public static SLAppender getSLAppender() {
        return INSTANCE.slAppender;
    }

    public static void initSLAppender(SLAgentConfiguration configuration, String customerId, String appName) {
        initSLAppender(configuration, customerId, appName, null);
    }

    public static void initSLAppender(SLAgentConfiguration configuration, String customerId, String appName,
            String labId) {
        INSTANCE.slAppender.initLogServiceProxy(configuration, customerId, appName, labId);

        // Each call adds another hook. The isShutdown flag makes only the first hook to run stop
        // the appender.
        Runtime.getRuntime().addShutdownHook(INSTANCE.createShutdownHook());
    }

    /**
     * Only the root logger is consulted. Any level outside ERROR, INFO, DEBUG, TRACE and WARN,
     * such as OFF, ALL or null, returns false.
     */
    public static boolean isLogEnable(Level level) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger logger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        if (level == Level.ERROR && logger.isErrorEnabled()) {
            return true;
        } else if (level == Level.INFO && logger.isInfoEnabled()) {
            return true;
        } else if (level == Level.DEBUG && logger.isDebugEnabled()) {
            return true;
        } else if (level == Level.TRACE && logger.isTraceEnabled()) {
            return true;
        } else if (level == Level.WARN && logger.isWarnEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    public void configureLogger(LoggerContext loggerContext, io.velradex.dependencies.org.slf4j.Logger logger) {
        Logger logbackLogger = (Logger) logger;
        // Additivity is off so this logger's events go only to the appenders it receives here and
        // are not repeated by the root's appenders.
        new CustomContextInitilizer().configureLogger(loggerContext, logbackLogger, false);
    }

    /**
     * Sets an explicit level on every logger currently in the context, including root. Loggers
     * created afterwards have no level of their own and inherit from their nearest ancestor.
     */
    public void setLevel(Level level) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        List<Logger> loggers = loggerContext.getLoggerList();
        for (Logger logger : loggers) {
            logger.setLevel(level);
        }
    }

    public void setLogsOff() {
        setLevel(Level.OFF);
    }

    public void setLogLevel(String loggerName, Level level) {
        Logger logger = (Logger) LoggerFactory.getLogger(loggerName);
        setLoggerLevel(logger, level);
    }

    public void setLoggerLevel(Logger logger, Level level) {
        logger.setLevel(level);
    }

    public void setLogLevel(java.lang.Class<?> loggerClass, Level level) {
        // Uses the simple class name, so com.a.Foo maps to logger "Foo", not the fully qualified
        // logger that LoggerFactory.getLogger(Foo.class) would return.
        Logger logger = (Logger) LoggerFactory.getLogger(loggerClass.getSimpleName());
        setLoggerLevel(logger, level);
    }

    public Level getRootLevel() {
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        return root.getLevel();
    }

    public void setConsoleAppenderForTestsOnly(ConsoleAppender<ILoggingEvent> testableConsoleAppender) {
        this.consoleAppender = testableConsoleAppender;
    }

    public static Level mapToLogbackLevel(io.velradex.onpremise.agents.infra.logging.Level slLevel) {
        // Matches the level by name. Logback's single-argument toLevel returns DEBUG for a name it
        // does not recognise.
        return Level.toLevel(slLevel.getName());
    }

    private Thread createShutdownHook() {
        return new Thread() {

            @Override
            public void run() {
                Thread.currentThread().setName("Logback ShutdownHook");

                // getAndSet checks and marks the flag in one atomic step, so concurrent hooks
                // cannot both see false.
                boolean isAlreadyShutdown = isShutdown.getAndSet(true);
                if (! isAlreadyShutdown) {
                    slAppender.stop();
                }
            }
        };
    }
}
