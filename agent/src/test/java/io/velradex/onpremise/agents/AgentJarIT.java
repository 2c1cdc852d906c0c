/*
 * Launches the built agent jar in separate JVMs and checks what they print and what reaches a stub
 * server. The server process starts once for the class, writes a token file and records every
 * request it gets. Each test then runs a small example app under -javaagent, or runs the jar on
 * its own, and checks the combined output. The record file is shared by all tests and never
 * cleared, so request checks in one test can also match requests made by another.
 */
package io.velradex.onpremise.agents;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the built agent jar on JVMs, the way a user starts it, against the stand-in server of stubs/.
 */
public class AgentJarIT {
    /**
     * The JVM running the tests is reused, both for the stub server and for the app, each of which
     * is started from its source file.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String AGENT_JAR = System.getProperty("agentJar");
    /**
     * stubsDir must be set, since File rejects a null path when the class is loaded.
     */
    private static final File STUBS = new File(System.getProperty("stubsDir"));
    /**
     * Passed to the server as its clock offset. The second test requires an event timestamp later
     * than its start time plus half of this, 1,800,000 ms.
     */
    private static final long CLOCK_OFFSET_MS = 3_600_000;

    /**
     * These fields are set once in startStandInServer and read by every test.
     */
    private Process server;
    private File record;
    private String token;
    private int port;

    @BeforeClass
    public void startStandInServer() throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket is closed again so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        record = File.createTempFile("requests", ".log");
        File tokenFile = File.createTempFile("token", ".txt");
        // The empty temp file is deleted so that the wait loop below sees the file only once the
        // server has written the token.
        tokenFile.delete();
        server = new ProcessBuilder(JAVA, new File(STUBS, "StandInServer.java").getPath(), String.valueOf(port),
                "--config", new File(STUBS, "agent-config.json").getPath(), "--record", record.getPath(), "--token-file", tokenFile.getPath(), "--lab", "lab-1=bs-1",
                "--clock-offset-ms", String.valueOf(CLOCK_OFFSET_MS))
                .redirectOutput(File.createTempFile("server", ".out")).redirectErrorStream(true).start();
        // This waits at most 300 × 100 ms = 30 s. If no token has appeared by then, readAllBytes
        // below throws and the class setup fails.
        for (int i = 0; i < 300 && (!tokenFile.exists() || tokenFile.length() == 0); i++) {
            Thread.sleep(100);
        }
        token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8).trim();
    }

    @AfterClass(alwaysRun = true)
    public void stopStandInServer() {
        server.destroy();
    }

    @Test
    public void attach_validToken_coreStartsReportsToServerAndAppRuns() throws Exception {
        File logs = Files.createTempDirectory("logs").toFile();
        // OpenTelemetry is switched off here and logging goes to a file in a fresh temp folder, so
        // the agent's own log can be read afterwards.
        String out = runApp("sl.token=" + token + ",sl.appName=demo,sl.labId=lab-1,sl.otel.enabled=false,sl.log.level=info,sl.log.toFile=true,sl.log.folder=" + logs);

        Assert.assertTrue(out.contains("premain: VelraDex FTV Agent was invoked."), out);
        Assert.assertTrue(out.contains("opentelemetry loading disabled"), out);
        Assert.assertFalse(out.contains("opentelemetry-javaagent - version"), out);
        // This shows that the app still reached its HTTP call to the server with the agent
        // attached.
        Assert.assertTrue(out.contains("-> 404"), out);
        String logFile = new String(Files.readAllBytes(new File(logs, "sl-java-agent.log").toPath()), StandardCharsets.UTF_8);
        Assert.assertTrue(logFile.contains("[VELRADEX] ") && logFile.contains("Sending start event"), logFile);
        String requests = readRecord();
        // The server was started with lab-1=bs-1, so the lab lookup yields bs-1 and the
        // configuration query that follows carries buildSessionId=bs-1.
        Assert.assertTrue(requests.contains("GET /api/v2/lab-ids/lab-1/build-session"), requests);
        Assert.assertTrue(requests.contains("GET /api/v2/agents/configuration?appName=demo&buildSessionId=bs-1&labId=lab-1"), requests);
        Assert.assertTrue(requests.contains("Bearer " + token), requests);
        Assert.assertTrue(requests.contains("\"agentType\":\"TestListener\""), requests);
        Assert.assertTrue(requests.contains("AGENT_STARTED") && requests.contains("AGENT_SHUTDOWN"), requests);
    }

    @Test
    public void attach_otelEnabledByServer_embeddedAgentTracesAppCallAndEventsUseServerClock() throws Exception {
        long before = System.currentTimeMillis();
        // The build session is given directly, so no lab lookup is needed. The environment
        // variable makes the embedded OpenTelemetry agent print spans to the output.
        String out = runApp("sl.token=" + token + ",sl.appName=traced,sl.buildSessionId=bs-2", "OTEL_TRACES_EXPORTER=logging");

        Assert.assertTrue(out.contains("opentelemetry-javaagent - version: 1.26.0"), out);
        Assert.assertTrue(out.contains("LoggingSpanExporter - 'GET'"), out);
        Assert.assertTrue(out.contains("-> 404"), out);
        String requests = readRecord();
        Assert.assertTrue(requests.contains("GENERIC_MESSAGE_SUPERUSER") && requests.contains("loading opentelemetry agent jar"), requests);
        Matcher timestamp = Pattern.compile("\"type\":\"AGENT_STARTED\",\"utcTimestamp_ms\":(\\d+)").matcher(requests);
        Assert.assertTrue(timestamp.find(), requests);
        // For example, with before = T the recorded value must exceed T + 1,800,000. This only
        // holds if the event was stamped with the server's clock shifted by the offset, not the
        // local clock.
        Assert.assertTrue(Long.parseLong(timestamp.group(1)) > before + CLOCK_OFFSET_MS / 2, requests);
    }

    @Test
    public void attach_malformedToken_agentDisabledAndAppRuns() throws Exception {
        String out = runApp("sl.token=not-a-token,sl.appName=demo");

        Assert.assertTrue(out.contains("Invalid token: "), out);
        Assert.assertTrue(out.contains("Please provide valid token. VelraDex is disabled"), out);
        Assert.assertTrue(out.contains("-> 404"), out);
    }

    @Test
    public void commandLine_printsVersionAndJavaagentArgument() throws Exception {
        // Running the jar with -jar goes through its main method instead of premain.
        String out = run(Arrays.asList(JAVA, "-jar", AGENT_JAR));

        Assert.assertTrue(out.contains("version:'1.0.0'"), out);
        Assert.assertTrue(out.contains("-javaagent:" + new File(AGENT_JAR).getAbsolutePath() + "=sl.token="), out);
    }

    /**
     * The app receives the server's /hello URL, so every agent run also makes a request that the
     * server can answer.
     */
    private String runApp(String agentArgs, String... env) throws Exception {
        return run(Arrays.asList(JAVA, "-javaagent:" + AGENT_JAR + "=" + agentArgs,
                new File(STUBS, "ExampleApp.java").getPath(), "http://127.0.0.1:" + port + "/hello"), env);
    }

    private String run(List<String> command, String... env) throws Exception {
        File out = File.createTempFile("run", ".out");
        // stdout and stderr go to one temp file. The command list is copied into a new ArrayList
        // before ProcessBuilder gets it.
        ProcessBuilder builder = new ProcessBuilder(new ArrayList<>(command)).redirectErrorStream(true).redirectOutput(out);
        for (String entry : env) {
            builder.environment().put(entry.split("=")[0], entry.split("=")[1]);
        }
        Process process = builder.start();
        // The wait is capped at 120 s. Past that, the test fails here instead of hanging.
        Assert.assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the JVM did not exit");
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    private String readRecord() throws IOException {
        return new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
    }
}
