/*
 * Tests how SLSettings turns an agent argument string into system properties. It checks a token
 * read from Tomcat's webapps folder, the velradex package added for JBoss, and a build session id
 * fetched by lab id from a local HTTP server. Every test starts and ends with clearSettings
 * because the tests change JVM-wide properties.
 */
package io.velradex.onpremise.agents.bootstrapping.ftv.settings;

import com.sun.net.httpserver.HttpServer;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

public class SLSettingsTest {
    /**
     * Taken once at class load so clearSettings can restore the launch command that some tests
     * overwrite.
     */
    private static final String RUN_COMMAND = System.getProperty("sun.java.command");

    /**
     * Builds a JWT-shaped token from a base64url header, a payload with customerId and the given
     * server, and a literal signature part; the tests expect SLSettings to copy these into
     * sl.customerId and sl.server.
     */
    static String token(String server) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"customerId\":\"customer-1\",\"server\":\"" + server + "\"}";
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    @BeforeMethod
    @AfterMethod
    public void clearSettings() {
        // The key set is copied first so properties can be cleared while looping.
        for (Object name : new ArrayList<>(System.getProperties().keySet())) {
            if (name.toString().startsWith("sl.") || name.toString().startsWith("catalina.") || name.toString().startsWith("jboss.")) {
                System.clearProperty(name.toString());
            }
        }
        System.setProperty("sun.java.command", RUN_COMMAND);
    }

    @Test
    public void execute_agentArguments_onlySlEntriesBecomeProperties_underCINamesInCIFlavour() {
        // The entries mix spaces around values, a non-sl entry and an sl entry without '='. The
        // test expects the value to be trimmed and both of the last two to be ignored.
        String args = "sl.token=" + token("http://server/api") + ", sl.appName=shop ,other=x,sl.broken";

        Assert.assertTrue(new SLSettings(args).execute());
        Assert.assertEquals(System.getProperty("sl.appName"), "shop");
        Assert.assertNull(System.getProperty("other"));
        Assert.assertNull(System.getProperty("sl.broken"));
        Assert.assertEquals(System.getProperty("sl.customerId"), "customer-1");
        Assert.assertEquals(System.getProperty("sl.server"), "http://server/api");

        clearSettings();
        // With sl.ci=true the same arguments land under sl.ci.* names, and the plain sl.* name
        // stays unset.
        System.setProperty("sl.ci", "true");
        Assert.assertTrue(new SLSettings(args).execute());
        Assert.assertEquals(System.getProperty("sl.ci.appName"), "shop");
        Assert.assertNull(System.getProperty("sl.appName"));
    }

    @Test
    public void execute_noTokenGiven_tokenFromDefaultFileOfTomcatWebapps() throws Exception {
        File catalinaBase = Files.createTempDirectory("tomcat").toFile();
        new File(catalinaBase, "conf").mkdirs();
        new File(catalinaBase, "webapps").mkdirs();
        // A minimal server.xml whose Host appBase "webapps" is resolved under catalina.base, where
        // the next lines write sltoken.txt.
        Files.write(new File(catalinaBase, "conf/server.xml").toPath(),
                "<Server><Service><Engine><Host appBase=\"webapps\"/></Engine></Service></Server>".getBytes(StandardCharsets.UTF_8));
        String token = token("http://server/api");
        // The token is written with a trailing newline, yet getToken must return it without one.
        Files.write(new File(catalinaBase, "webapps/sltoken.txt").toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("catalina.base", catalinaBase.getPath());
        // This launch command marks the process as Tomcat, so SLSettings looks for the token file.
        System.setProperty("sun.java.command", "org.apache.catalina.startup.Bootstrap start");

        SLSettings settings = new SLSettings("sl.appName=shop");

        Assert.assertTrue(settings.execute());
        Assert.assertEquals(settings.getToken(), token);
    }

    @Test
    public void execute_onJBoss_velradexPackageAddedToSystemPackages() {
        // The jboss-modules.jar command marks the process as JBoss, and the existing package list
        // then gets ",io.velradex" appended.
        System.setProperty("sun.java.command", "/opt/jboss/jboss-modules.jar -mp /opt/jboss/modules");
        System.setProperty(SLSettings.JBOSS_MODULES_PKGS_PROPERTY, "org.jboss.byteman");

        new SLSettings("sl.token=" + token("http://server/api")).execute();

        Assert.assertEquals(System.getProperty(SLSettings.JBOSS_MODULES_PKGS_PROPERTY), "org.jboss.byteman,io.velradex");
    }

    @Test
    public void execute_withBuildSessionId_labIdResolvedByServer_elseAgentDisabled() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only lab-7 has a context. A request for lab-unknown gets HttpServer's 404, so execute
        // returns false and sl.buildSessionId stays unset.
        server.createContext("/api/v2/lab-ids/lab-7/build-session", exchange -> {
            byte[] body = "{\"buildSessionId\":\"bs-7\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 lets the OS choose a free port, and the token's server points at it.
        String token = token("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        try {
            Assert.assertTrue(new SLSettings("sl.token=" + token + ",sl.labId=lab-7", true).execute());
            Assert.assertEquals(System.getProperty("sl.buildSessionId"), "bs-7");

            clearSettings();
            Assert.assertFalse(new SLSettings("sl.token=" + token + ",sl.labId=lab-unknown", true).execute());
            Assert.assertNull(System.getProperty("sl.buildSessionId"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }
}
