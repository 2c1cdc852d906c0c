/*
 * Resets a logback LoggerContext and attaches up to three shared appenders to a logger: console,
 * rolling file, and an SLAppender. The logger's level comes from a per-logger system property, or
 * else from the global configured level. The appender instances and the configuration are held by
 * the LogbackConfigurator singleton, and each configure step is skipped once an appender is
 * started, so later loggers reuse what the first call set up. configure handles the root logger
 * with additivity on and records a startup status. Every encoder registers the custom %pid,
 * %slMaker and %tid words in the context's shared pattern rule registry so the pattern can be
 * parsed.
 */
package io.velradex.onpremise.agents.logback;

import io.velradex.dependencies.ch.qos.logback.classic.BasicConfigurator;
import io.velradex.dependencies.ch.qos.logback.classic.Level;
import io.velradex.dependencies.ch.qos.logback.classic.Logger;
import io.velradex.dependencies.ch.qos.logback.classic.LoggerContext;
import io.velradex.dependencies.ch.qos.logback.classic.PatternLayout;
import io.velradex.dependencies.ch.qos.logback.classic.spi.ILoggingEvent;
import io.velradex.dependencies.ch.qos.logback.core.ConsoleAppender;
import io.velradex.dependencies.ch.qos.logback.core.CoreConstants;
import io.velradex.dependencies.ch.qos.logback.core.encoder.Encoder;
import io.velradex.dependencies.ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import io.velradex.dependencies.ch.qos.logback.core.pattern.Converter;
import io.velradex.dependencies.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import io.velradex.dependencies.ch.qos.logback.core.rolling.RollingFileAppender;
import io.velradex.dependencies.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import io.velradex.dependencies.ch.qos.logback.core.status.InfoStatus;
import io.velradex.dependencies.ch.qos.logback.core.util.FileSize;
import io.velradex.onpremise.agents.infra.env.AgentId;
import io.velradex.onpremise.agents.infra.environment.DefaultEnvironmentInfo;
import io.velradex.onpremise.agents.infra.logging.logback.converters.PidConverter;
import io.velradex.onpremise.agents.infra.logging.logback.converters.SlMarkerConverter;
import io.velradex.onpremise.agents.infra.logging.logback.converters.ThreadIdConverter;
import io.velradex.onpremise.agents.infra.utils.PathUtils;
import io.velradex.onpremise.agents.logs.config.LogbackLogConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends BasicConfigurator to inherit its context-aware status reporting (addStatus), used in
 * configure.
 */
public class CustomContextInitilizer extends BasicConfigurator {

    // appenders and layouts
    public static final String CONSOLE_APPENDER = "Console";
    public static final String FILE_APPENDER = "File";
    public static final String SL_APPENDER = "SLLog";

    private static final String SYSOUT = "System.out";
    /**
     * %slMaker, %pid and %tid resolve only because getEncoder registers their converters before
     * the layout starts. %-12.12t pads or truncates the thread name to exactly 12 characters, and
     * %C{35} abbreviates the caller class name to about 35 characters.
     */
    private static final String PATTERN_FMT_FULL = "[%slMaker] %d{ISO8601} %-5p [%pid|%-12.12t|%tid] %C{35} : %m%n";

    // Must have 3 parameters = version, agentId and configuration
    public static final String LOGGER_START_MESSAGE_FMT = "SL-Logging for Agent [version='%s'] [AgentID='%s'] started with configuration: %s";

    private RollingFileAppender<ILoggingEvent> getRollingFileAppender() {
        return LogbackConfigurator.getRollingFileAppender();
    }

    private ConsoleAppender<ILoggingEvent> getConsoleAppender() {
        return LogbackConfigurator.getConsoleAppender();
    }

    private SLAppender getSLAppender() {
        return LogbackConfigurator.getSLAppender();
    }


    /**
     * Stopping and resetting the context first discards any earlier configuration. The root is
     * then configured with additivity true, and a status line records the version, agent id and
     * configuration in use.
     */
    public void configure(LoggerContext lc) {
        lc.stop();
        lc.reset();
        Logger rootLogger = lc.getLogger(Logger.ROOT_LOGGER_NAME);
        configureLogger(lc, rootLogger, true);

        // The arguments must follow the placeholder order in LOGGER_START_MESSAGE_FMT: version,
        // agent id, then the configuration's string form.
        String statusMsg = String.format(LOGGER_START_MESSAGE_FMT, DefaultEnvironmentInfo.getAgentVersion(), AgentId.getAgentId(), LogbackConfigurator.getLogConfiguration());
        addStatus(new InfoStatus(statusMsg, this));
    }

    /**
     * The level is set before the appenders are attached. Each add step returns early if the
     * logger already holds an appender of that name, so calling this twice for the same logger
     * does not duplicate output.
     */
    public void configureLogger(LoggerContext lc, Logger logger, boolean additive) {
        LogbackLogConfiguration logConfig = LogbackConfigurator.getLogConfiguration();

        Level globalLogLevel = LogbackConfigurator.mapToLogbackLevel(logConfig.getLogLevel());
        Level logLevelForLogger = getLogLevelForLogger(logger, globalLogLevel);
        logger.setLevel(logLevelForLogger);
        logger.setAdditive(additive);

        addConsoleAppender(lc, logger);
        addFileAppender(lc, logger, logConfig);
        addSLAppender(lc, logger, logConfig);
    }

    private static Level getLogLevelForLogger(Logger logger, Level globalLogLevel) {
        // a logger specific log level can be set as a system property in the following format:
        // sl.log.<loggerName>.level=<ERROR/INFO/DEBUG>

        String loggerName = logger.getName();
        String loggerLevelSystemPropertyName = "sl.log." + loggerName + ".level";
        String loggerLevelSystemPropertyValue = System.getProperty(loggerLevelSystemPropertyName);

        // A missing property (null) or an unrecognised value falls back to the global level. For
        // example, -Dsl.log.com.x.level=DEBUG makes logger "com.x" DEBUG, while a logger without
        // such a property gets the configured global level.
        return Level.toLevel(loggerLevelSystemPropertyValue, globalLogLevel);
    }

    // region Adders
    protected void addConsoleAppender(LoggerContext lc, Logger logger) {
        if (logger.getAppender(CONSOLE_APPENDER) != null) {
            return;
        }

        configureAndStartConsoleAppender(lc);
        logger.addAppender(getConsoleAppender());
    }

    protected void addFileAppender(LoggerContext lc, Logger logger, LogbackLogConfiguration logConfig) {
        // File logging happens only when appendToFile is enabled in the configuration.
        if (!logConfig.isAppendToFile() || logger.getAppender(FILE_APPENDER) != null) {
            return;
        }
        configureAndStartFileAppender(lc, logConfig);
        logger.addAppender(getRollingFileAppender());
    }

    protected void addSLAppender(LoggerContext lc, Logger logger, LogbackLogConfiguration logConfig) {
        // A send interval of zero or less disables shipping logs through the SLAppender entirely.
        if ((logConfig.getSendIntervalMins() <= 0) || (logger.getAppender(SL_APPENDER) != null)) {
            return;
        }
        
        // Set SLAppender encoder only once!
        if (!getSLAppender().isStarted()) {
            getSLAppender().configureAndStart(SL_APPENDER, getEncoder(lc, false), lc);
        }
        logger.addAppender(getSLAppender());
    }
    // endregion

    // region Configure and Start appenders
    protected void configureAndStartConsoleAppender(LoggerContext lc) {
        // The console appender is a single shared instance, so its name, target and encoder are
        // set only the first time. Later calls reuse it unchanged.
        if(!getConsoleAppender().isStarted()) {
            getConsoleAppender().setName(CONSOLE_APPENDER);
            getConsoleAppender().setTarget(SYSOUT);
            getConsoleAppender().setEncoder(getEncoder(lc, false));
            getConsoleAppender().setContext(lc);
            getConsoleAppender().start();
        }
    }

    protected void configureAndStartFileAppender(LoggerContext lc, LogbackLogConfiguration logConfig) {
        if(!getRollingFileAppender().isStarted()) {
            // Serves as the base for both the active file and the rolled files. For example, if
            // the joined path is logs/agent, the active file is logs/agent.log and rolled files
            // are logs/agent-1.log up to logs/agent-N.log, where N is fileCount.
            String fileName = PathUtils.join(logConfig.getLogsFolder(), logConfig.getLogFileName());

            // file appender
            getRollingFileAppender().setName(FILE_APPENDER);
            getRollingFileAppender().setFile(fileName + ".log");
            getRollingFileAppender().setContext(lc);
            getRollingFileAppender().setAppend(true);
            getRollingFileAppender().setPrudent(false);

            // file-rolling policy
            FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            rollingPolicy.setContext(lc);
            rollingPolicy.setParent(getRollingFileAppender());
            rollingPolicy.setMinIndex(1);
            // With fileCount 5, at most five rolled files are kept, and the oldest beyond index 5
            // is dropped on rollover.
            rollingPolicy.setMaxIndex(logConfig.getFileCount());
            rollingPolicy.setFileNamePattern(fileName + "-%i.log");
            getRollingFileAppender().setRollingPolicy(rollingPolicy);

            // file-trigger policy
            SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<>();
            // The limit is turned into a size string. For example, logLimitInMB 10 gives "10MB",
            // and the active file rolls once it exceeds that size.
            triggerPolicy.setMaxFileSize(FileSize.valueOf(logConfig.getLogLimitInMB() + "MB"));
            getRollingFileAppender().setTriggeringPolicy(triggerPolicy);

            // Both policies are started here, before the appender itself is started at the end of
            // this block.
            triggerPolicy.start();
            rollingPolicy.start();

            // Only the file appender gets the CustomFilePatternLayout. The console and SL
            // appenders use a plain PatternLayout.
            getRollingFileAppender().setEncoder(getEncoder(lc, true));
            getRollingFileAppender().start();
        }
    }
    // endregion

    protected Encoder<ILoggingEvent> getEncoder(LoggerContext loggerContext, boolean fileLayout) {

        // Each call builds a fresh encoder and layout. The converters are registered before
        // layout.start() because the pattern is parsed at start using the context's rule registry.
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        PatternLayout layout = (fileLayout ? new CustomFilePatternLayout() : new PatternLayout());

        Map<String, String> ruleRegistry = getRuleRegistry(loggerContext);

        // The registry is shared through the context, so re-registering the same keys on each call
        // just overwrites them with the same class names.
        registerConverter(ruleRegistry, "pid", PidConverter.class);
        registerConverter(ruleRegistry, "slMaker", SlMarkerConverter.class);
        registerConverter(ruleRegistry, "tid", ThreadIdConverter.class);

        layout.setContext(loggerContext);
        layout.setPattern(PATTERN_FMT_FULL);
        layout.setOutputPatternAsHeader(false);
        layout.start();


        encoder.setLayout(layout);
        encoder.start();

        return encoder;
    }

    /**
     * The registry maps a conversion word to the fully qualified converter class name, which
     * logback instantiates when it parses a pattern.
     */
    private void registerConverter(Map<String, String> ruleRegistry, String key, Class<? extends Converter> converter) {
        ruleRegistry.put(key, converter.getName());
    }

    /**
     * Reuses the map already stored under the pattern rule registry key, or creates one. It is put
     * back in either case, so later layouts on this context see the same entries. The cast assumes
     * string keys and values.
     */
    private Map<String, String> getRuleRegistry(LoggerContext loggerContext) {
        Object ruleRegistryObj = loggerContext.getObject(CoreConstants.PATTERN_RULE_REGISTRY);

        Map<String, String> ruleRegistry;
        if (ruleRegistryObj != null && ruleRegistryObj instanceof Map) {
            ruleRegistry = (Map<String, String>) ruleRegistryObj;
        } else {
            ruleRegistry = new HashMap<>();
        }
        loggerContext.putObject(CoreConstants.PATTERN_RULE_REGISTRY, ruleRegistry);

        return ruleRegistry;
    }
}
