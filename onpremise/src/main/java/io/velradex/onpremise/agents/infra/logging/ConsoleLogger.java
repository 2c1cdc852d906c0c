package io.velradex.onpremise.agents.infra.logging;

import io.velradex.dependencies.org.slf4j.helpers.FormattingTuple;
import io.velradex.dependencies.org.slf4j.helpers.MessageFormatter;

/**
 * Prints the bootstrapper's lines to System.out; it needs no logging setup. Status lines always
 * print; the others only at or above the console level (LogFactory.setConsoleLogLevel, else
 * sl.log.level, else WARN).
 */
public class ConsoleLogger {

    public static final String LOG_LEVEL_PROPERTY = "sl.log.level";

    private static volatile String componentTag = "VelraDex FTV Agent";

    private final String name;

    ConsoleLogger(String name) {
        this.name = name;
    }

    public static void initComponentTag(String tag) {
        componentTag = tag;
    }

    /**
     * "[tag]", or "[tag] [name]" for a named logger.
     */
    public String getPrefix() {
        return "[" + componentTag + "]" + (name == null ? "" : " [" + name + "]");
    }

    public void status(String msg) {
        System.out.println(getPrefix() + " " + msg);
    }

    public void debug(String fmt, Object... args) {
        print(Level.DEBUG, fmt, args);
    }

    public void info(String fmt, Object... args) {
        print(Level.INFO, fmt, args);
    }

    public void warn(String fmt, Object... args) {
        print(Level.WARN, fmt, args);
    }

    public void error(String fmt, Object... args) {
        print(Level.ERROR, fmt, args);
    }

    private void print(Level level, String fmt, Object... args) {
        if (level.ordinal() > threshold().ordinal()) {
            return;
        }
        // A trailing Throwable without a placeholder comes back as the tuple's throwable.
        FormattingTuple tuple = MessageFormatter.arrayFormat(fmt, args);
        System.out.println(getPrefix() + " " + level.getName() + " " + tuple.getMessage());
        if (tuple.getThrowable() != null) {
            tuple.getThrowable().printStackTrace(System.out);
        }
    }

    private static Level threshold() {
        Level level = LogFactory.getConsoleLogLevel();
        if (level == null) {
            level = Level.get(System.getProperty(LOG_LEVEL_PROPERTY));
        }
        return (level == null) ? Level.WARN : level;
    }
}
