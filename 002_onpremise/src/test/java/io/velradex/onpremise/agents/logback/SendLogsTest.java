package io.velradex.onpremise.agents.logback;

import com.sun.net.httpserver.HttpServer;
import io.velradex.onpremise.agents.infra.configuration.SLAgentConfiguration;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import org.testng.Assert;
import org.testng.annotations.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
        final List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v2/logsubmission/", exchange -> {
            boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            bodies.add(exchange.getRequestMethod() + " " + read(gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("sl.log.sendIntervalMin", "1");
        System.setProperty("sl.httpMaxAttempts", "1");
        try {
            SLAgentConfiguration configuration = new SLAgentConfiguration();
            configuration.setToken("token");
            configuration.setServer("http://127.0.0.1:" + server.getAddress().getPort() + "/api");

            LogbackConfigurator.initSLAppender(configuration, "cust1", "app1", "lab1");
            LogFactory.getLogger(SendLogsTest.class).info("line-to-server");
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

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
