/*
 * Tests the SL log appender's sending. The first test sends through the real proxy to a local
 * server, and stopping the appender flushes a line. The second uses a stub proxy with a 1-second
 * interval and 1 MB limit to check that a size-triggered send does not stop later timed sends. The
 * third checks that autoConfigureSendLogsByTimer turns timer mode on when the interval is 0
 * minutes.
 */
package io.velradex.onpremise.agents.logback;

import com.sun.net.httpserver.HttpServer;
import io.velradex.dependencies.ch.qos.logback.classic.Level;
import io.velradex.dependencies.ch.qos.logback.classic.LoggerContext;
import io.velradex.dependencies.ch.qos.logback.classic.spi.LoggingEvent;
import io.velradex.dependencies.ch.qos.logback.core.encoder.EchoEncoder;
import io.velradex.onpremise.agents.infra.configuration.SLAgentConfiguration;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.logs.config.LogbackLogConfiguration;
import io.velradex.onpremise.agents.logs.service.proxy.api.LogData;
import io.velradex.onpremise.agents.logs.service.proxy.api.LogsServiceProxy;
import org.testng.Assert;
import org.testng.annotations.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * sl.log.sendIntervalMin sends the agent's lines to POST {server}/v2/logsubmission/; stopping the
 * SL appender sends what is left.
 */
@Test(groups = {"UnitTest"})
public class SendLogsTest {

    @Test
    public void sendInterval_lineReachesServerWhenAppenderStops() throws Exception {
        // A thread-safe list, because the server's handler thread adds while the test thread
        // reads.
        final List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v2/logsubmission/", exchange -> {
            // The body is decompressed when Content-Encoding is gzip so the assertions can search
            // plain text, and the method is kept in front of it.
            boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            bodies.add(exchange.getRequestMethod() + " " + read(gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // A one-minute interval enables sending, and the test expects exactly one POST, which
        // comes from stop(); sl.httpMaxAttempts=1 limits each send to a single try.
        System.setProperty("sl.log.sendIntervalMin", "1");
        System.setProperty("sl.httpMaxAttempts", "1");
        try {
            SLAgentConfiguration configuration = new SLAgentConfiguration();
            configuration.setToken("token");
            configuration.setServer("http://127.0.0.1:" + server.getAddress().getPort() + "/api");

            // The customer id given here is expected in the posted JSON as "customerId":"cust1".
            LogbackConfigurator.initSLAppender(configuration, "cust1", "app1", "lab1");
            LogFactory.getLogger(SendLogsTest.class).info("line-to-server");
            // Stopping the appender sends whatever lines are still buffered.
            LogbackConfigurator.getSLAppender().stop();
        } finally {
            // Nothing left for the shutdown hook of initSLAppender to send.
            LogbackConfigurator.getSLAppender().setLogsServiceProxy(null);
            server.stop(0);
        }

        Assert.assertEquals(bodies.size(), 1, bodies.toString());
        Assert.assertTrue(bodies.get(0).startsWith("POST "), bodies.get(0));
        Assert.assertTrue(bodies.get(0).contains("line-to-server"), bodies.get(0));
        Assert.assertTrue(bodies.get(0).contains("\"customerId\":\"cust1\""), bodies.get(0));
    }

    @Test
    public void sizeReached_timerGoesOnSendingLaterLines() throws Exception {
        final List<LogData> sent = new CopyOnWriteArrayList<>();
        // The shared configuration is changed here and reset to null in finally, so later tests
        // see it unset again.
        LogbackLogConfiguration config = LogbackConfigurator.getLogConfiguration();
        config.setSendIntervalSecs(1);
        config.setSendMaxSizeMB(1);
        SLAppender appender = new SLAppender();
        // A stub that records each LogData and reports success; the overload without labId
        // forwards with a null labId.
        appender.setLogsServiceProxy(new LogsServiceProxy() {
            public boolean sendLogs(String customerId, String appName, LogData log) {
                return sendLogs(customerId, appName, null, log);
            }

            public boolean sendLogs(String customerId, String appName, String labId, LogData log) {
                return sent.add(log);
            }
        });
        LoggerContext lc = new LoggerContext();
        // A separate LoggerContext keeps this appender apart from the agent's own logging, and
        // EchoEncoder writes the message text.
        appender.configureAndStart("test", new EchoEncoder<>(), lc);
        try {
            appender.initLogServiceProxy(null, "cust1", "app1", "lab1");
            // 512,000 chars count as 1 MB: the size is reached and the lines are sent at once.
            appender.doAppend(new LoggingEvent("t", lc.getLogger("t"), Level.INFO, String.join("", Collections.nCopies(512000, "x")), null, null));
            // This short line stays far below the 1 MB limit, so only the 1-second timer can send
            // it.
            appender.doAppend(new LoggingEvent("t", lc.getLogger("t"), Level.INFO, "later-line", null, null));
            // 2.5 seconds covers at least two 1-second timer runs.
            Thread.sleep(2500);
            Assert.assertTrue(sent.stream().anyMatch(log -> log.getLogs().toString().contains("later-line")), sent.size() + " sends");
        } finally {
            appender.stop();
            config.setSendIntervalSecs(null);
            config.setSendMaxSizeMB(null);
        }
    }

    @Test
    public void timerModeWithoutInterval_sendsOnATimer() {
        LogbackLogConfiguration config = new LogbackLogConfiguration();
        // An interval of 0 minutes is the case under test.
        config.setSendIntervalMins(0);

        config.autoConfigureSendLogsByTimer();

        Assert.assertTrue(config.isSendLogsOnTimer());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at end of stream, appending each chunk.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
