/*
 * Turns a LogbackLogConfiguration into attribute text through TypePropertyConverter. It reads
 * every value through the configuration's getters, so the output shows effective values, including
 * those that fall back to system properties or defaults.
 */
package io.velradex.onpremise.agents.logs.config;

import io.velradex.onpremise.agents.infra.configuration.stringable.TypePropertyConverter;

public class LogConfigurationPropValueConverter extends TypePropertyConverter<LogbackLogConfiguration> {

    public LogConfigurationPropValueConverter(String name, LogbackLogConfiguration value) {
        super(name, value);
    }

    /**
     * Appends one toStringAttr fragment per setting in a fixed order, console and file output
     * first and sending options last. The sendMaxEntries label carries the getSendMaxSizeMB value.
     */
    @Override
    public String convertAttrs() {
        StringBuilder builder = new StringBuilder();
        builder.append(toStringAttr("appendToConsole", getValue().isAppendToConsole()));
        builder.append(toStringAttr("appendToFile", getValue().isAppendToFile()));
        builder.append(toStringAttr("logFileName", getValue().getLogFileName()));
        builder.append(toStringAttr("logsFolder", getValue().getLogsFolder()));
        builder.append(toStringAttr("fileCount", getValue().getFileCount()));
        builder.append(toStringAttr("logLimitInMB", getValue().getLogLimitInMB()));
        builder.append(toStringAttr("logLevel", getValue().getLogLevel()));
        builder.append(toStringAttr("sendLogsOnShutdown", getValue().isSendLogsOnShutdown()));
        builder.append(toStringAttr("sendIntervalMins", getValue().getSendIntervalMins()));
        builder.append(toStringAttr("sendMaxEntries", getValue().getSendMaxSizeMB()));

        return builder.toString();
    }

}
