/*
 * Java agent entry point that, at JVM start, records agent identification, runs the settings step,
 * appends an embedded core agent jar to a class loader and reflectively calls the core class's
 * premain, then loads OpenTelemetry if AgentManager is available. main gives a command-line path:
 * it writes the core jar to a temp file, adds it to the classpath, reads the properties file,
 * records this jar's location and calls the core class's main. The static initializer sets the
 * component tag and logger before either entry point runs. The state it touches is process-wide:
 * system properties, the static identification holder and the temp-file indicator.
 */
package io.velradex.onpremise.agents.bootstrapping.ftv;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.AgentType;
import io.velradex.onpremise.agents.bootstrapping.OpenTelemetryBootstrapper;
import io.velradex.onpremise.agents.bootstrapping.ftv.settings.SLSettings;
import io.velradex.onpremise.agents.commons.configuration.service.proxy.ConfigurationServiceProxy;
import io.velradex.onpremise.agents.commons.defaultfiles.DefaultTempFilesHandler;
import io.velradex.onpremise.agents.commons.main.AgentOptions;
import io.velradex.onpremise.agents.commons.main.PreMainHelper;
import io.velradex.onpremise.agents.infra.configuration.PropertiesFileReader;
import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.environment.DefaultEnvironmentInfo;
import io.velradex.onpremise.agents.infra.http.api.AgentIdentificationDataHolder;
import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.ExceptionStackTrace;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.FileAndFolderUtils;
import io.velradex.onpremise.agents.infra.utils.OutputRedirector;
import io.velradex.onpremise.agents.infra.utils.StringUtils;
import io.velradex.onpremise.agents.props.SlPropertiesHelper;
import io.velradex.onpremise.agents.testlistener.core.AgentManager;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.jar.JarFile;

public class BootstrapperFtvPreMain  {

    /**
     * Looked up through this class's own loader after the core jar has been appended.
     */
    private final static String CORE_MAIN_CLASS = "io.velradex.onpremise.agents.ftv.FtvAgent";
    /**
     * Name prefix of the embedded core jar, used both by JarFileLoader and by main's temp-file
     * extraction.
     */
    private final static String EMBEDDED_JAR_NAME = "java-agent-ftv-";

    private final static String COMPONENT_NAME = "VelraDex FTV Agent";
    private final static String LISTENER_INVOKED = "premain: VelraDex FTV Agent was invoked.";

    /**
     * Assigned in the static block below, so it is set before premain or main can use it.
     */
    private static ConsoleLogger CONSOLE_LOG;
    static{
        initConsoleLogger();
    }

    /**
     * JVM hook to statically load the javaagent at startup.
     *
     * After the Java Virtual Machine (JVM) has initialized, the premain method
     * will be called. Then the real application main method will be called.
     *
     * @param agentArgs args from command line
     * @param instrumentationInstance instance of Instrumentation to pass to the agent code.
     */
    public static void premain(String agentArgs, Instrumentation instrumentationInstance)
    {
        invokeCoreAgent(agentArgs, instrumentationInstance);
    }

    /**
     * Two phases: any exception in the first returns before OpenTelemetry is tried, while one in
     * the second is only logged as a warning.
     */
    private static void invokeCoreAgent(String agentArgs, Instrumentation instrumentationInstance) {
        try {
            OutputRedirector.redirectIfNeeded();
            CONSOLE_LOG.status(PreMainHelper.buildAgentVersionMessage(LISTENER_INVOKED));

            String labId = SystemPropertiesHelper.getProperty("sl.labId");
            CONSOLE_LOG.debug("Ftv bootstrapper setting sl-metadata: {} {} labId: {}", AgentType.TestListener.toString(), DefaultEnvironmentInfo.getAgentVersion(), labId);
            AgentIdentificationDataHolder.setAgentData(AgentType.TestListener.name(), DefaultEnvironmentInfo.getAgentVersion());
            AgentIdentificationDataHolder.setLabId(labId);

            // A fresh random value on each JVM start, set before SLSettings runs.
            DefaultTempFilesHandler.agentInstanceUniqueFileIndicator = UUID.randomUUID().toString();

            SLSettings settings = new SLSettings(agentArgs, false);
            // When execute returns false, no core jar is loaded, but the OpenTelemetry step below
            // still runs.
            if (settings.execute()) {
                // Called before the core jar is appended, so the classes it touches resolve from
                // this jar.
                loadRequiredClasses();
                callSlPropertiesHelper();
                JarFile jarFile = fetchRecommendedCoreJar(fetchFileStorage(settings.getAgentOptions()));
                appendJarToClassLoader(jarFile, instrumentationInstance);
                Method coreAgentMethod = PreMainHelper.getPremainMethod(getClassLoader(), CORE_MAIN_CLASS);
                // Static method, hence the null target; agentArgs and the Instrumentation are
                // passed straight through.
                coreAgentMethod.invoke(null, agentArgs, instrumentationInstance);
            }
        } catch (Exception e) {
            CONSOLE_LOG.error("Failed to invoke class '{}' with error:{}", CORE_MAIN_CLASS, ExceptionStackTrace.toString(e));
            return;
        }

        // Runs after the ftv agent 'premain' method has executed
        try {
            // OpenTelemetry is tried only when AgentManager.getInstance returns non-null without
            // throwing.
            if (isAgentManagerInitialized()) {
                // Shares this logger, which was created after the component tag was set.
                OpenTelemetryBootstrapper.setConsoleLog(CONSOLE_LOG);
                OpenTelemetryBootstrapper.addOpenTelemetryAgent(instrumentationInstance, true);
            }
        } catch (Exception e) {
            CONSOLE_LOG.warn("Failed to load opentelemetry agent '{}' with error:{}", CORE_MAIN_CLASS, ExceptionStackTrace.toString(e));
        }
    }

    /**
     * IOException gets its own message; any other failure, including one thrown inside the core
     * main, goes to the generic branch.
     */
    public static void main(String[] args) {
        try {
            File coreJar = PreMainHelper.createTempCoreJarFile(BootstrapperFtvPreMain.class, EMBEDDED_JAR_NAME);

            PreMainHelper.tryAddJarToClasspath(coreJar, getClassLoader());
            PropertiesFileReader.tryReadPropertiesFile();

            // Set before the core main is invoked, so it is in place when that method starts.
            addThisJarLocationToSystemProperties();
            Method mainMethod = PreMainHelper.getMainMethodOfClassInJar(coreJar, getClassLoader(), CORE_MAIN_CLASS);
            // Wrapping args in an Object array passes it as the single String[] parameter instead
            // of spreading it as varargs.
            mainMethod.invoke(null, new Object[] { args });
        } catch (IOException e) {
            CONSOLE_LOG.error("Unable to create temp jar file. Please verify that the test listener has permissions to write to the temp folder. Error: ", e);
        } catch (Exception e) {
            CONSOLE_LOG.error("Unexpected error has occurred. Error:", e);
        }
    }

    private static void initConsoleLogger() {
        // The tag is set first so the logger created next uses it.
        ConsoleLogger.initComponentTag(COMPONENT_NAME);
        CONSOLE_LOG = LogFactory.createConsoleLogger();
    }

    private static void addThisJarLocationToSystemProperties() {
        String listenerJarPath = FileAndFolderUtils.getThisJarAbsolutePath();
        System.setProperty("sl.bootstrapperJarLocation", listenerJarPath);
    }

    private static JarFile fetchRecommendedCoreJar(String fileStorage){
        JarFileLoader jarFileLoader = new JarFileLoader(EMBEDDED_JAR_NAME, fileStorage);
        return jarFileLoader.fetchEmbeddedAgentJar();
    }

    /**
     * Both branches return the same value unchanged; only the log message differs, and the second
     * branch logs an empty or null value.
     */
    private static String fetchFileStorage(AgentOptions agentOptions){

        String fileStorage = agentOptions.getFileStorage();
        if(StringUtils.isNotEmpty(fileStorage)) {
            CONSOLE_LOG.info("using fileStorage='{}' from agent options", fileStorage);
        }
        else{
            CONSOLE_LOG.info("using fileStorage='{}' from configuration", fileStorage);
        }
        return fileStorage;
    }

    /**
     * Same system-or-bootstrap choice as OpenTelemetryBootstrapper.appendJarToClassLoader, but
     * without notifying AgentLifeCycle.
     */
    static void appendJarToClassLoader(JarFile jar, Instrumentation instrumentationInstance) {
        boolean isAppendToSystem = Boolean.getBoolean("sl.appendToSystemClassLoader");

        if (isAppendToSystem) {
            CONSOLE_LOG.info("Appending to system class loader '{}'", jar.getName());
            instrumentationInstance.appendToSystemClassLoaderSearch(jar);
        } else {
            CONSOLE_LOG.info("Appending to bootstrap class loader '{}'", jar.getName());
            instrumentationInstance.appendToBootstrapClassLoaderSearch(jar);
        }
    }

    private static ClassLoader getClassLoader(){
        return BootstrapperFtvPreMain.class.getClassLoader();
    }

    static void loadRequiredClasses(){
        // Touches the classes so they get loaded early
        try {
            ConfigurationServiceProxy.class.getName();
            // Loaded here, before the core jar is appended, it links with this class's own
            // ConsoleLogger that setConsoleLog is handed.
            OpenTelemetryBootstrapper.class.getName();
        } catch (Exception | Error e) {
            // A failure here is only logged; startup carries on.
            CONSOLE_LOG.error("error in loadRequiredClasses", e);
        }
    }

    /**
     * Private constructor: the class has only static members.
     */
    private BootstrapperFtvPreMain() {

    }

    private static boolean isAgentManagerInitialized() {
        try {
            // Agent initialization
            return AgentManager.getInstance() != null;
        } catch (Throwable e) {
            CONSOLE_LOG.error("Agent initialization problem", e);
        }
        return false;
    }

    private static void callSlPropertiesHelper() {
        // Both calls share one try, so a throw from resolve skips updateSystemProperties; the
        // failure is only logged as a warning and startup continues.
        try {
            SlPropertiesHelper.resolve();
            SlPropertiesHelper.updateSystemProperties();
        } catch (Throwable t) {
            CONSOLE_LOG.warn("Could not call SlPropertiesHelper.resolve, maybe because of version rollback");
        }
    }

}
