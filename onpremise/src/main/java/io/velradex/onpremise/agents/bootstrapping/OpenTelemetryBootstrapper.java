/*
 * Loads an embedded OpenTelemetry Java agent into the running JVM, gated by the otel section of
 * the configuration that AgentManager holds. addOpenTelemetryAgent checks the manager, the
 * configuration, the enabled flag and the embedded-agent flag in turn, logging and returning early
 * when a check fails. When the agent class is not yet loaded, it registers the embedded extensions
 * jar in a system property, sets the trace and metric exporters to none unless the user chose
 * them, appends the agent jar to a class loader and hands the Instrumentation to AgentInitializer.
 * Its state is process-wide: system properties, plus a static console logger that callers can
 * replace with setConsoleLog before calling in.
 */
package io.velradex.onpremise.agents.bootstrapping;

import io.opentelemetry.javaagent.bootstrap.AgentInitializer;
import io.opentelemetry.javaagent.bootstrap.InstrumentationHolder;
import io.velradex.onpremise.agents.commons.EmbeddedJarUtils;
import io.velradex.onpremise.agents.commons.lifecycle.events.AgentLifeCycle;
import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.StringUtils;
import io.velradex.onpremise.agents.otel.OtelConfiguration;
import io.velradex.onpremise.agents.testlistener.config.TestListenerConfiguration;
import io.velradex.onpremise.agents.testlistener.core.AgentManager;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.JarFile;

import static io.velradex.onpremise.agentevents.engine.AgentEventsController.NotifMsgLevel.ERROR;
import static io.velradex.onpremise.agentevents.engine.AgentEventsController.NotifMsgLevel.INFO;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryConstants.OTEL_METRICS_EXPORTER_ENV_VAR;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryConstants.OTEL_METRICS_EXPORTER_SYS_PROP;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryConstants.OTEL_TRACES_EXPORTER_ENV_VAR;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryConstants.OTEL_TRACES_EXPORTER_SYS_PROP;
import static io.velradex.onpremise.agents.otel.SlOpentelemetryProperties.OTEL_JAVAAGENT_EXTENSIONS_SYS_PROP;

public class OpenTelemetryBootstrapper {

  /**
   * Fully qualified name compared against every loaded class to tell whether an agent is already
   * present.
   */
  public final static String OPEN_TELEMETRY_AGENT_CLASS_FQN = "io.opentelemetry.javaagent.OpenTelemetryAgent";
  /**
   * Not final, so setConsoleLog can swap it; until then messages go to a logger created when the
   * class is loaded.
   */
  private static ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger(OpenTelemetryBootstrapper.class.getSimpleName());

  /**
   * The same name is passed to both loadEmbeddedJar and loadEmbeddedJarFile, so the JarFile and
   * the File below name one embedded jar.
   */
  final static String OPENTELEMETRY_JAVA_AGENT_JAR_NAME = "opentelemetry-javaagent-1.26.0";
  /**
   * Prefix only; the package's implementation version is appended at use, so a version V gives
   * "java-agent-otel-extensions-V".
   */
  public final static String JAVA_AGENT_OTEL_EXTENSIONS_JAR_NAME = "java-agent-otel-extensions-";

  public static void setConsoleLog(ConsoleLogger consoleLog) {
    CONSOLE_LOG = consoleLog;
  }

  /**
   * Failures while reading configuration are caught and end the call quietly; fromPremain is
   * passed unchanged to AgentInitializer.initialize.
   */
  public static void addOpenTelemetryAgent(Instrumentation instrumentationInstance, boolean fromPremain) throws Exception {
    AgentManager agentManager;
    try {
      agentManager = AgentManager.getInstance();
    } catch (Throwable t) {
      CONSOLE_LOG.error("Skip customize opentelemetry agent because could not get AgentManager instance, exception message: '{}'", t.getMessage());
      return;
    }
    OtelConfiguration otelConfiguration;
    try {
      CONSOLE_LOG.info("Trying to load otel configuration");
      TestListenerConfiguration testListenerConfiguration = agentManager.getConfigurationData();
      // A null configuration and a configuration with no otel section both end up as null and are
      // handled by the check below.
      otelConfiguration = Optional.ofNullable(testListenerConfiguration).map(TestListenerConfiguration::getOtelConfiguration).orElse(null);
    } catch (Throwable t) {
      CONSOLE_LOG.warn("Skip customize opentelemetry agent because could not get otel configuration, exception message: '{}'",
              t.getMessage());
      return;
    }
    if (otelConfiguration == null) {
      CONSOLE_LOG.warn("otel configuration is null");
      return;
    }

    CONSOLE_LOG.debug("otel configuration: {}", otelConfiguration);

    if (!otelConfiguration.getEnabled()) {
      CONSOLE_LOG.info("opentelemetry loading disabled");
      return;
    }

    // A null flag counts as enabled; only an explicit false skips the embedded agent, and even
    // then the extensions property is still set.
    if (otelConfiguration.getLoadEmbeddedAgent() != null && !otelConfiguration.getLoadEmbeddedAgent()) {
      CONSOLE_LOG.info("opentelemetry embedded agent loading disabled");
      setOtelJavaAgentExtensionsProperty();
      return;
    }

    // If the class is found, the extensions property and exporter defaults are left alone and
    // nothing is initialized.
    boolean alreadyLoaded = isClassLoaded(instrumentationInstance, OpenTelemetryBootstrapper.OPEN_TELEMETRY_AGENT_CLASS_FQN);
    if (alreadyLoaded) {
      CONSOLE_LOG.info("opentelemetry agent already loaded");
      AgentLifeCycle.notifySuperUserMsg(INFO, "opentelemetry agent already loaded");
    } else {
      CONSOLE_LOG.info("load opentelemetry agent jar");
      AgentLifeCycle.notifySuperUserMsg(INFO,"loading opentelemetry agent jar");
      // Both properties are set before initialize is called, so they are in place when the agent
      // starts.
      setOtelJavaAgentExtensionsProperty();
      disableOtelDefaultExporters();

      JarFile openTelemetryJar = EmbeddedJarUtils.loadEmbeddedJar(OPENTELEMETRY_JAVA_AGENT_JAR_NAME, null);
      File openTelemetryJarFile = EmbeddedJarUtils.loadEmbeddedJarFile(OPENTELEMETRY_JAVA_AGENT_JAR_NAME, null);
      // The jar is appended before initialize so the agent's classes can be resolved from that
      // loader.
      appendJarToClassLoader(openTelemetryJar, instrumentationInstance);
      try {
        InstrumentationHolder.setInstrumentation(instrumentationInstance);
        AgentInitializer.initialize(instrumentationInstance, openTelemetryJarFile, fromPremain);
        AgentLifeCycle.notifySuperUserMsg(INFO, "opentelemetry AgentInitializer.initialize");
      } catch (Exception | Error e) {
        CONSOLE_LOG.error("Error during load open telemetry agent", e);
        AgentLifeCycle.notifySuperUserMsg(ERROR, "Error during load open telemetry agent: " + e.getMessage());
      }
    }

  }

  /**
   * Writes only the system property: if either the environment variable or the property already
   * has a non-empty value, such as "otlp" in the environment variable, nothing changes.
   */
  private static void disableOtelDefaultExporters(String envVarName, String sysPropName, String value) {
    String envVarValue = System.getenv(envVarName);
    String sysPropValue = System.getProperty(sysPropName);

    // Disable default exporter only if user does not define exporter through env var or system property
    if(StringUtils.isNullOrEmpty(envVarValue) && StringUtils.isNullOrEmpty(sysPropValue)) {
      System.setProperty(sysPropName, value);
    }
  }

  private static void disableOtelDefaultExporters() {
    disableOtelDefaultExporters(OTEL_TRACES_EXPORTER_ENV_VAR, OTEL_TRACES_EXPORTER_SYS_PROP, "none");
    disableOtelDefaultExporters(OTEL_METRICS_EXPORTER_ENV_VAR, OTEL_METRICS_EXPORTER_SYS_PROP, "none");
  }

  /**
   * If the extensions jar cannot be found, a warning and an ERROR notice are emitted and the
   * property is left untouched.
   */
  private static void setOtelJavaAgentExtensionsProperty() {
    String implementationVersion = OpenTelemetryBootstrapper.class.getPackage().getImplementationVersion();
    File opentelemetryExtensionsJar;
    try {
      opentelemetryExtensionsJar = EmbeddedJarUtils.loadEmbeddedJarFile(JAVA_AGENT_OTEL_EXTENSIONS_JAR_NAME + implementationVersion, null);
    } catch (Exception e) {
      CONSOLE_LOG.warn("could not define java-agent-otel-extensions jar");
      AgentLifeCycle.notifySuperUserMsg(ERROR, "could not define java-agent-otel-extensions jar");
      return;
    }
    String otelExtensionProperty = getOtelExtensionProperty(opentelemetryExtensionsJar, System.getProperties());
    CONSOLE_LOG.info("otel.javaagent.extensions=" + otelExtensionProperty);
  }

  /**
   * Mutates the Properties passed in and returns the new value. With "/a.jar" already set and the
   * jar at "/b/ext.jar", the result is "/a.jar,/b/ext.jar"; with the key absent or empty it is
   * just "/b/ext.jar".
   */
  static String getOtelExtensionProperty(File opentelemetryExtensionsJar, Properties properties) {
    String currentOtelJavaagentExtensionsProperty = properties.getProperty(OTEL_JAVAAGENT_EXTENSIONS_SYS_PROP);

    String newOtelJavaagentExtensionProperty;
    if (currentOtelJavaagentExtensionsProperty == null || currentOtelJavaagentExtensionsProperty.isEmpty()) {
      newOtelJavaagentExtensionProperty = opentelemetryExtensionsJar.getAbsolutePath();
      properties.setProperty(OTEL_JAVAAGENT_EXTENSIONS_SYS_PROP, newOtelJavaagentExtensionProperty);
    } else {
      newOtelJavaagentExtensionProperty = currentOtelJavaagentExtensionsProperty + "," +
              opentelemetryExtensionsJar.getAbsolutePath();
      properties.setProperty(OTEL_JAVAAGENT_EXTENSIONS_SYS_PROP, newOtelJavaagentExtensionProperty);
    }
    return newOtelJavaagentExtensionProperty;
  }

  /**
   * Linear scan matched by name only, so a class of that name in any class loader counts as
   * loaded.
   */
  private static boolean isClassLoaded(Instrumentation instrumentation, String name) {
    Class<?>[] allLoadedClasses = instrumentation.getAllLoadedClasses();
    for (Class loadedClass : allLoadedClasses) {
      if (loadedClass.getName().equals(name))
        return true;
    }
    return false;
  }

  /**
   * Boolean.getBoolean is true only when the property equals "true", ignoring case; an absent or
   * any other value sends the jar to the bootstrap loader.
   */
  static void appendJarToClassLoader(JarFile jar, Instrumentation instrumentationInstance) {
    boolean isAppendToSystem = Boolean.getBoolean("sl.appendToSystemClassLoader");

    if (isAppendToSystem) {
      CONSOLE_LOG.info("Appending to system class loader '{}'", jar.getName());
      instrumentationInstance.appendToSystemClassLoaderSearch(jar);
      AgentLifeCycle.notifySuperUserMsg(INFO, "Appending to system class loader " + jar.getName());
    } else {
      CONSOLE_LOG.info("Appending to bootstrap class loader '{}'", jar.getName());
      instrumentationInstance.appendToBootstrapClassLoaderSearch(jar);
      AgentLifeCycle.notifySuperUserMsg(INFO, "Appending to bootstrap class loader " + jar.getName());
    }
  }
}
