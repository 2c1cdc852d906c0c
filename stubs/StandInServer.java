/*
 * Stand-in for the VelraDex server, which cannot be had here. Not part of the agent.
 * Serves, under http://127.0.0.1:<port>/api, the endpoints the agent calls, answering from what it is
 * given; keeps and prints every request it receives; issues a token for its own address.
 *
 * Run from the repository root (JDK 11+):
 *   java stubs/StandInServer.java <port> [--config <file>] [--lab <labId>=<buildSessionId>]...
 *        [--clock-offset-ms <ms>] [--record <file>] [--token-file <file>]
 * Port 0 takes a free port. Stop it with Ctrl-C.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern LAB_BUILD_SESSION = Pattern.compile("/api/v2/lab-ids/([^/]+)/build-session");

    private final Path config;
    private final Map<String, String> buildSessionsByLabId;
    private final long clockOffsetMs;
    private final Path record;

    StandInServer(Path config, Map<String, String> buildSessionsByLabId, long clockOffsetMs, Path record) {
        this.config = config;
        this.buildSessionsByLabId = buildSessionsByLabId;
        this.clockOffsetMs = clockOffsetMs;
        this.record = record;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            usage();
        }
        int port = Integer.parseInt(args[0]);
        Path config = Paths.get("stubs", "agent-config.json");
        Path record = Paths.get("stubs", "requests.log");
        Path tokenFile = null;
        long clockOffsetMs = 0;
        Map<String, String> labs = new HashMap<>();
        for (int i = 1; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                usage();
            }
            String value = args[i + 1];
            switch (args[i]) {
                case "--config": config = Paths.get(value); break;
                case "--record": record = Paths.get(value); break;
                case "--token-file": tokenFile = Paths.get(value); break;
                case "--clock-offset-ms": clockOffsetMs = Long.parseLong(value); break;
                case "--lab":
                    int eq = value.indexOf('=');
                    if (eq < 1) {
                        usage();
                    }
                    labs.put(value.substring(0, eq), value.substring(eq + 1));
                    break;
                default: usage();
            }
        }

        StandInServer standIn = new StandInServer(config, labs, clockOffsetMs, record);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();

        String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        String token = base64Url("{\"alg\":\"none\"}") + "."
                + base64Url("{\"customerId\":\"stand-in-customer\",\"server\":\"" + api + "\"}") + ".stand-in";
        if (tokenFile != null) {
            Files.write(tokenFile, token.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("stand-in server listening on " + api + ", recording to " + record);
        System.out.println("token: " + token);
    }

    private static void usage() {
        System.err.println("usage: java stubs/StandInServer.java <port> [--config <file>] [--lab <labId>=<buildSessionId>]..."
                + " [--clock-offset-ms <ms>] [--record <file>] [--token-file <file>]");
        System.exit(2);
    }

    private static String base64Url(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            keep(method + " " + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                    + " Authorization: " + header(exchange, "Authorization")
                    + " sl-metadata: " + header(exchange, "sl-metadata")
                    + " body: " + body.replace("\r", "\\r").replace("\n", "\\n"));

            Matcher lab = LAB_BUILD_SESSION.matcher(path);
            if (method.equals("GET") && path.equals("/api/v2/agents/configuration")) {
                answer(exchange, 200, new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
            } else if (method.equals("GET") && lab.matches() && buildSessionsByLabId.containsKey(lab.group(1))) {
                answer(exchange, 200, "{\"buildSessionId\": \"" + jsonEscape(buildSessionsByLabId.get(lab.group(1))) + "\"}");
            } else if (method.equals("GET") && path.equals("/api/v2/agents/time")) {
                answer(exchange, 200, "{\"utcTimestamp_ms\": " + (System.currentTimeMillis() + clockOffsetMs) + "}");
            } else if (method.equals("POST") && (path.equals("/api/v3/agents/agent-events")
                    || path.equals("/api/v3/agents/buildend") || path.equals("/api/v2/logsubmission/"))) {
                answer(exchange, 200, "");
            } else {
                answer(exchange, 404, "");
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("stand-in could not answer: " + e);
            answer(exchange, 500, "");
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "-" : value;
    }

    private synchronized void keep(String line) throws IOException {
        System.out.println(line);
        Files.write(record, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String jsonEscape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
