/*
 * Resolves the agent's logging settings: a value set in code wins over a sl.log.* system property,
 * and the property wins over a built-in default. The autoConfigure methods keep the log level in
 * line with the outputs. If logs go to console or file, or are sent on a timer, a level of OFF is
 * lifted to INFO; otherwise the level is forced to OFF. The result is then pushed to LogFactory's
 * console level. Setting console or file output reruns that step.
 */
package io.velradex.onpremise.agents.logs.config;

import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.logging.Level;
import io.velradex.onpremise.agents.infra.logging.LogConfiguration;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.StringUtils;
import lombok.Setter;

import static io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper.getIntProperty;
import static io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper.getStrProperty;
import static io.velradex.onpremise.agents.infra.utils.StringUtils.isNullOrEmpty;

public class LogbackLogConfiguration extends LogConfiguration {

  public static final String DEFAULT_LOGS_FOLDER = "logs";
  public static final int DEFAULT_FILES_COUNT = 10;
  public static final int DEFAULT_FILES_SIZE_MB = 10;
  public static final int DEFAULT_SEND_INTERVAL_MINS = 0; // Zero means the logs will be send on shutdown
  public static final int DEFAULT_SEND_MAX_SIZE_MB = 10;
  public static final int DEFAULT_TIMER_SEND_INTERVAL_MINS = 1; // Timer mode's interval when none is set

  private static final int SECONDS_PER_MINUTE = 60;

  /**
   * Every setting field starts as null, meaning unset, and its getter then reads a system property
   * with a default, so an explicit value always wins.
   */
  private Boolean appendToFile = null;

  @Setter
  private Boolean sendLogsOnShutdown = null;

  @Setter
  private String logFileName = null;

  @Setter
  private String logsFolder = null;

  @Setter
  private Integer fileCount = null;

  @Setter
  private Integer logLimitInMB = null;

  /**
   * Has no Lombok setter; setSendIntervalMins is the only writer, and it fills sendIntervalSecs at
   * the same time.
   */
  private Integer sendIntervalMins = null;

  @Setter
  private Integer sendIntervalSecs = null;

  @Setter
  private Integer sendMaxSizeMB = null;

  /**
   * Switches to periodic sending. An interval of 0 becomes 1 minute, or 60 seconds, before
   * autoConfigure runs, so autoConfigure sees isSendLogsOnTimer as true and keeps the level above
   * OFF. Shutdown sending is turned off last.
   */
  public void autoConfigureSendLogsByTimer() {
    if (this.getSendIntervalMins() == 0) {
      this.setSendIntervalMins(DEFAULT_TIMER_SEND_INTERVAL_MINS);
    }
    autoConfigure();
    this.setSendLogsOnShutdown(false);
  }

  /**
   * A positive interval always takes the timer path. Otherwise, with shutdown sending on, file
   * appending is enabled and setAppendToFile reruns autoConfigure; with it off, nothing changes.
   */
  public void autoConfigureSendLogsOnShutdown() {
    if (this.getSendIntervalMins() > 0) {
      autoConfigureSendLogsByTimer();
      return;
    }
    if (isSendLogsOnShutdown()) {
      this.setAppendToFile(true);
    }
  }

  /**
   * The level is adjusted before the LogFactory call, so the console always gets the final level.
   * Example: no console, no file and interval 0 give OFF; turning on file output then lifts OFF to
   * INFO, while an explicit DEBUG would be kept.
   */
  public void autoConfigure() {
    if (isSendLogsOnTimer() || isAppendToConsole() || isAppendToFile()) {
      forceLevelNotOff();
    } else if (!isSendLogsOnTimer() && !isAppendToConsole() && !isAppendToFile()) {
      setLogLevel(Level.OFF);
    }
    LogFactory.setConsoleLogLevel(getLogLevel());
  }

  /**
   * Reruns autoConfigure so that turning console output on or off updates the level at once.
   */
  @Override
  public void setAppendToConsole(boolean value) {
    super.setAppendToConsole(value);
    autoConfigure();
  }

  /**
   * When unset, parseBoolean gives false for a missing property and true only for the text true in
   * any letter case.
   */
  public boolean isAppendToFile() {
    if (appendToFile != null) {
      return appendToFile;
    }
    return Boolean.parseBoolean(System.getProperty("sl.log.toFile"));
  }

  public void setAppendToFile(boolean value) {
    this.appendToFile = value;
    autoConfigure();
  }

  /**
   * Never returns null, because the fallback comes from parseBoolean.
   */
  public Boolean isSendLogsOnShutdown() {
    if (this.sendLogsOnShutdown != null) {
      return sendLogsOnShutdown;
    }

    return Boolean.parseBoolean(System.getProperty("sl.log.sendLogsOnShutdown"));
  }

  /**
   * Based on seconds, so an explicit sendIntervalSecs turns on the timer even when the minutes are
   * 0.
   */
  public boolean isSendLogsOnTimer() {
    return getSendIntervalSecs() > 0;
  }

  /**
   * An empty field counts as unset, and single quotes wrapping the property value are removed.
   */
  public String getLogFileName() {
    if (!isNullOrEmpty(logFileName)) {
      return logFileName;
    }

    String value = getStrProperty("sl.log.filename", "sl-java-agent");
    return StringUtils.removeWrappingSingleQuotes(value);
  }

  public String getLogsFolder() {
    if (!isNullOrEmpty(logsFolder)) {
      return logsFolder;
    }

    String value = getStrProperty("sl.log.folder", DEFAULT_LOGS_FOLDER);
    return StringUtils.removeWrappingSingleQuotes(value);
  }

  public int getFileCount() {
    if (this.fileCount != null) {
      return this.fileCount;
    }

    return getIntProperty("sl.log.count", DEFAULT_FILES_COUNT);
  }

  public int getLogLimitInMB() {
    if (this.logLimitInMB != null) {
      return this.logLimitInMB;
    }

    return getIntProperty("sl.log.limit", DEFAULT_FILES_SIZE_MB);
  }

  /**
   * A level held by the superclass wins; otherwise the sl.log.level property decides.
   */
  @Override
  public Level getLogLevel() {
    Level forced = super.getLogLevel();
    Level propertyValue = levelPropertyValue();

    return (forced != null) ? forced : propertyValue;
  }

  /**
   * A missing or empty property gives OFF, a name that Level.get knows gives that level, and any
   * other text gives INFO.
   */
  private Level levelPropertyValue() {
    String propValue = System.getProperty("sl.log.level");
    if (isNullOrEmpty(propValue)) {
      return Level.OFF;
    }
    if (Level.get(propValue) != null) {
      return Level.get(propValue);
    }

    return Level.INFO;
  }

  /**
   * Keeps minutes and seconds in step, so 5 gives 300 seconds; this overwrites any value set
   * through setSendIntervalSecs.
   */
  public void setSendIntervalMins(int value) {
    this.sendIntervalMins = value;
    this.sendIntervalSecs = sendIntervalMins * SECONDS_PER_MINUTE;
  }

  public int getSendIntervalMins() {
    if (this.sendIntervalMins != null) {
      return this.sendIntervalMins;
    }

    return getIntProperty("sl.log.sendIntervalMin", DEFAULT_SEND_INTERVAL_MINS);
  }

  public int getSendIntervalSecs() {
    if (this.sendIntervalSecs != null) {
      return this.sendIntervalSecs;
    }

    // Not set explicitly: derive from the configured minutes
    int intervalInMins = getSendIntervalMins();

    // Non-positive minutes give 0, so a negative property cannot turn on timer sending; 2 minutes
    // give 120.
    return (intervalInMins > 0) ? (intervalInMins * SECONDS_PER_MINUTE) : 0;
  }

  public int getSendMaxSizeMB() {

    if (this.sendMaxSizeMB != null) {
      return this.sendMaxSizeMB;
    }

    return getIntProperty("sl.log.sendMaxSizeMB", DEFAULT_SEND_MAX_SIZE_MB);
  }

  /**
   * Built from the getters, so it reports effective values, including property fallbacks, rather
   * than the raw fields.
   */
  @Override
  public String toString() {
    return String.format("(appendToConsole=%s, appendToFile=%s, sendIntervalMins=%s, sendLogsOnShutdown=%s, logFileName=%s, logsFolder=%s, fileCount=%s, logLimitInMB=%s, logLevel=%s, sendMaxEntries=%s)", isAppendToConsole(),
            isAppendToFile(), getSendIntervalMins(), isSendLogsOnShutdown(), getLogFileName(), getLogsFolder(), getFileCount(), getLogLimitInMB(), getLogLevel().getName(), getSendMaxSizeMB());
  }

  /**
   * Only null or OFF is raised to INFO; any other chosen level stays as it is.
   */
  private void forceLevelNotOff() {
    Level current = getLogLevel();
    if (current == null || Level.OFF == current) {
      setLogLevel(Level.INFO);
    }
  }

  /**
   * Converts a level name with Level.get and hands the result to the Level-typed setter.
   */
  public void setLogLevel(String logLevel) {
    setLogLevel(Level.get(logLevel));
  }
}
