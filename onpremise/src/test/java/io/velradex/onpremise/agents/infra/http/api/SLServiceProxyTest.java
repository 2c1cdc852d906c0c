/*
 * Sends requests through the HTTP client of a small SLServiceProxy subclass to a local HttpServer.
 * The server's /api/echo handler records the request headers and body and replies with a fixed
 * JSON object. One test checks the headers, the body and the mapping of the reply. The other
 * routes through a proxy port with nothing listening and expects SLHttpException. The server is
 * started and stopped around each test method.
 */
package io.velradex.onpremise.agents.infra.http.api;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import io.velradex.onpremise.agents.infra.env.AgentId;
import io.velradex.onpremise.agents.infra.http.client.HttpExceptions;
import io.velradex.onpremise.agents.infra.http.utils.HttpRequestResponseMapper;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import lombok.Data;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Requests through a real SLServiceProxy to a local server.
 */
public class SLServiceProxyTest {

    /**
     * The reply maps into Pong with name "pong".
     */
    private static final String RESPONSE = "{\"name\":\"pong\"}";

    private HttpServer server;
    /**
     * Written on the server's handler thread; the test reads it after the client call returns.
     */
    private Headers receivedHeaders;
    /**
     * Used only as a holder for the request body, which HttpRequestResponseMapper.setResponseBody
     * fills from the request stream.
     */
    private final SLHttpResult<String> receivedBody = new SLHttpResult<>();

    @Data
    public static class Pong {
        private String name;
    }

    private static class TestProxy extends SLServiceProxy {
        TestProxy(String server, String proxy) {
            // The fixed token is what the test expects back as "Bearer the-token".
            super("the-token", server, proxy, true);
        }

        @Override
        public String getTag() {
            return "TEST";
        }
    }

    @BeforeMethod
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/echo", exchange -> {
            receivedHeaders = exchange.getRequestHeaders();
            HttpRequestResponseMapper.setResponseBody(receivedBody, exchange.getRequestBody());
            byte[] response = RESPONSE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        server.start();
    }

    @AfterMethod
    public void stopServer() {
        server.stop(0);
    }

    private String serverUrl() {
        // The base ends in /api, and requests add /echo to match the /api/echo context.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @Test
    public void sendPostRequest_requestHasTokenMetadataAndBody_responseReadIntoData() {
        TestProxy proxy = new TestProxy(serverUrl(), null);
        Map<String, String> data = Collections.singletonMap("name", "ping");

        SLHttpResult<Pong> result = proxy.getHttpClient().sendPostRequest(
            new SLHttpRequest<>(proxy.getTag(), proxy.getServer() + "/echo", data, Pong.class));

        Assert.assertEquals(receivedHeaders.getFirst("Authorization"), "Bearer the-token");
        // The sl-metadata header must contain this JVM's agent id.
        Assert.assertTrue(receivedHeaders.getFirst("sl-metadata").contains(AgentId.getAgentId()));
        Assert.assertTrue(receivedHeaders.getFirst("Content-Type").startsWith("application/json"));
        // The body must equal JsonObjectMapper's own serialization of the same map.
        Assert.assertEquals(receivedBody.getBody(), JsonObjectMapper.toJson(data));
        Assert.assertEquals(result.getData().getName(), "pong");
    }

    /**
     * timeOut fails the test after 30 seconds instead of letting a hung connection block the run.
     */
    @Test(expectedExceptions = HttpExceptions.SLHttpException.class, timeOut = 30000)
    public void sendGetRequest_proxyNotListening_throwsSLHttpException() throws Exception {
        int deadPort;
        // The socket is opened on a free port and closed at once, leaving a port number with
        // nothing listening for use as the proxy.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        TestProxy proxy = new TestProxy(serverUrl(), "127.0.0.1:" + deadPort);

        proxy.getHttpClient().sendGetRequest(new SLHttpRequest<>(proxy.getTag(), proxy.getServer() + "/echo", null, String.class));
    }
}
