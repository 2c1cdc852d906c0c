/*
 * Runs TestListenerEventsController against a local HttpServer kept for the whole class. Events
 * posted to /api/v3/agents/agent-events are split into a queue. /api/v2/agents/time answers with
 * the local clock plus serverClockOffset_ms, or with status 500 when timeSyncFails is set. reset()
 * empties the queue and restores a working clock before each test. The tests find events with
 * awaitEvent and check start and shutdown, super-user messages, timestamps taken from the server
 * clock, and warnings about failed time sync.
 */
package io.velradex.onpremise.agents.testlistener.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.velradex.onpremise.agents.commons.lifecycle.events.AgentLifeCycle;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import io.velradex.onpremise.agents.testlistener.config.TestListenerConfiguration;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import static io.velradex.onpremise.agentevents.engine.AgentEventsController.NotifMsgLevel.INFO;
import static io.velradex.onpremise.agentevents.engine.AgentEventsController.NotifMsgLevel.WARNING;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;

/**
 * A local HttpServer stands for the server: it records the agent events and answers the time sync.
 */
public class TestListenerEventsControllerTest {

    /**
     * One hour, far larger than the 10-second tolerance, so a timestamp from the local clock
     * cannot pass the clock test.
     */
    private static final long HOUR_MS = 3_600_000L;

    private HttpServer server;
    /**
     * The test thread blocks in poll while the server's handler thread adds events.
     */
    private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread sets these fields and the server's handler thread reads
     * them.
     */
    private volatile long serverClockOffset_ms;
    private volatile boolean timeSyncFails;

    @BeforeClass
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v3/agents/agent-events", exchange -> {
            // Each request body is a JSON array of events, queued in array order.
            for (Object event : JsonObjectMapper.fromJson(readBody(exchange), List.class)) {
                events.add((Map<String, Object>) event);
            }
            respond(exchange, 200, "");
        });
        server.createContext("/api/v2/agents/time", exchange -> {
            long now = System.currentTimeMillis() + serverClockOffset_ms;
            // A failing sync still sends a timestamp body, but with status 500.
            respond(exchange, timeSyncFails ? 500 : 200, "{\"utcTimestamp_ms\":" + now + "}");
        });
        server.start();
    }

    @AfterClass
    public void stopServer() {
        server.stop(0);
    }

    @BeforeMethod
    public void reset() {
        events.clear();
        serverClockOffset_ms = 0;
        timeSyncFails = false;
    }

    @Test
    public void startSendsStartEventAndStopSendsShutdownEvent() throws Exception {
        TestListenerEventsController controller = startController();
        Map<String, Object> start = awaitEvent("AGENT_STARTED");
        // The descriptor sits at data.agentDescriptor in the AGENT_STARTED event.
        Map<String, Object> descriptor = (Map<String, Object>) ((Map<String, Object>) start.get("data")).get("agentDescriptor");
        assertEquals(descriptor.get("agentType"), "TestListener");
        assertEquals(descriptor.get("appName"), "app1");
        assertEquals(descriptor.get("buildSessionId"), "bs1");
        assertEquals(descriptor.get("labId"), "lab1");

        // stop() is called directly, so the shutdown event is checked without waiting for JVM
        // exit.
        controller.stop();
        assertNotNull(awaitEvent("AGENT_SHUTDOWN"));
    }

    @Test
    public void superUserMessageIsSentInTheNextBatch() throws Exception {
        TestListenerEventsController controller = startController();
        // The message reaches this controller through AgentLifeCycle, where start() registered it;
        // a WARNING arrives as type GENERIC_WARNING_SUPERUSER with the text as data.
        AgentLifeCycle.notifySuperUserMsg(WARNING, "otel loaded");
        Map<String, Object> message = awaitEvent("GENERIC_WARNING_SUPERUSER");
        assertEquals(message.get("data"), "otel loaded");
        controller.stop();
    }

    @Test
    public void eventsCarryTheServerClock() throws Exception {
        serverClockOffset_ms = HOUR_MS;
        TestListenerEventsController controller = startController();
        long timestamp = ((Number) awaitEvent("AGENT_STARTED").get("utcTimestamp_ms")).longValue();
        // With the offset at 3,600,000 ms, the timestamp minus the local time minus one hour must
        // be under 10 seconds.
        assertTrue(Math.abs(timestamp - System.currentTimeMillis() - HOUR_MS) < 10_000, "timestamp " + timestamp);
        controller.stop();
    }

    @Test
    public void failedTimeSyncWarnsAtStartThenAfterThe51stFailure() throws Exception {
        timeSyncFails = true;
        TestListenerEventsController controller = startController();
        // When sync fails, the warning is expected before AGENT_STARTED.
        assertEquals(events.poll(10, TimeUnit.SECONDS).get("type"), "TIME_SYNC_FAILED_WARNING");
        assertEquals(events.poll(10, TimeUnit.SECONDS).get("type"), "AGENT_STARTED");

        // Messages 0 to 49 must not bring another warning, and message 50, the 51st, must.
        for (int i = 0; i < 50; i++) {
            controller.sendMessage(INFO, "message " + i);
        }
        assertTrue(events.stream().noneMatch(e -> "TIME_SYNC_FAILED_WARNING".equals(e.get("type"))));
        controller.sendMessage(INFO, "message 50");
        assertNotNull(awaitEvent("TIME_SYNC_FAILED_WARNING"));
        controller.stop();
    }

    private TestListenerEventsController startController() {
        TestListenerConfiguration configuration = new TestListenerConfiguration();
        configuration.setToken("token");
        configuration.setServer("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        configuration.setAppName("app1");
        configuration.setBuildSessionId("bs1");
        configuration.setLabId("lab1");
        TestListenerEventsController controller = new TestListenerEventsController(configuration);
        controller.start();
        return controller;
    }

    /** Skips other events; null when none of this type comes within 15 seconds. */
    private Map<String, Object> awaitEvent(String type) throws InterruptedException {
        // One deadline for the whole wait, so skipping unwanted events never stretches it past 15
        // seconds; each poll waits only for the time left.
        long end = System.currentTimeMillis() + 15_000;
        Map<String, Object> event;
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.equals(event.get("type"))) {
                return event;
            }
        }
        return null;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        // The request body is decompressed when the client sent it gzip-encoded.
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // HttpServer takes -1 as no response body, so an empty body is sent as -1 rather than 0.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
