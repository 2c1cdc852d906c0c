/*
 * Tests OpenTelemetryBootstrapper: no Instrumentation call is made when otel is disabled or the
 * embedded agent is off, and its extension jar is added to otel.javaagent.extensions after any the
 * user already set.
 */
package io.velradex.onpremise.agents.bootstrapping;

import io.velradex.onpremise.agents.testlistener.config.TestListenerConfiguration;
import io.velradex.onpremise.agents.testlistener.core.AgentManager;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.Test;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Properties;

public class OpenTelemetryBootstrapperTest {

    @Test
    public void addOpenTelemetryAgent_disabledOrEmbeddedAgentOff_noAgentLoaded() throws Exception {
        Instrumentation instrumentation = Mockito.mock(Instrumentation.class);
        // The properties are set before AgentManager.init because the test expects init to read
        // them into the configuration.
        System.setProperty("sl.otel.enabled", "false");
        AgentManager.init(new TestListenerConfiguration());

        OpenTelemetryBootstrapper.addOpenTelemetryAgent(instrumentation, true);

        Assert.assertFalse(AgentManager.getInstance().getConfigurationData().getOtelConfiguration().getEnabled());
        System.setProperty("sl.otel.enabled", "true");
        System.setProperty("sl.otel.loadEmbeddedAgent", "false");
        AgentManager.init(new TestListenerConfiguration());

        OpenTelemetryBootstrapper.addOpenTelemetryAgent(instrumentation, true);

        // One check covers both calls, since the same mock was passed to each.
        Mockito.verifyNoInteractions(instrumentation);
    }

    @Test
    public void getOtelExtensionProperty_extensionGoesAfterTheUsersOwn() {
        Properties properties = new Properties();
        File extension = new File("/tmp/ext.jar");

        // With no extensions property set, the result is just the jar's absolute path.
        Assert.assertEquals(OpenTelemetryBootstrapper.getOtelExtensionProperty(extension, properties), extension.getAbsolutePath());
        properties.setProperty("otel.javaagent.extensions", "/opt/a.jar");
        // A user value "/opt/a.jar" gives "/opt/a.jar," followed by the jar path, and the next
        // line shows the Properties object is updated in place.
        Assert.assertEquals(OpenTelemetryBootstrapper.getOtelExtensionProperty(extension, properties), "/opt/a.jar," + extension.getAbsolutePath());
        Assert.assertEquals(properties.getProperty("otel.javaagent.extensions"), "/opt/a.jar," + extension.getAbsolutePath());
    }
}
