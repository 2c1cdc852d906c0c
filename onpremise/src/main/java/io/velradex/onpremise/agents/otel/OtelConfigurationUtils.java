/*
 * Derives the OpenTelemetry ingest endpoint from the agent's server address. Null stays null, and
 * text that does not fit the pattern is returned unchanged.
 */
package io.velradex.onpremise.agents.otel;

import lombok.experimental.UtilityClass;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@UtilityClass
public class OtelConfigurationUtils {

    /**
     * Captures the scheme, the host up to the first slash or colon, optional port digits and an
     * optional path starting with a slash. matches() requires the whole string to fit.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(?<schema>\\w+)://(?<host>[^/:]+):?(?<port>\\d+)?(?<path>/+.*)?");

    public static String getOtelEndpointByServer(String server) {
        if (server == null) {
            return null;
        }
        Matcher matcher = URL_PATTERN.matcher(server);
        if (matcher.matches()) {
            String schema = matcher.group("schema");
            String host = matcher.group("host");
            String port = matcher.group("port");
            String portStr = port == null? "" : ":" + port;
            // Drops the path and prefixes the host with ingest. For example, scheme https, host
            // app.local, port 8443 and path /api yield scheme https, host ingest.app.local and
            // port 8443.
            return String.format("%s://ingest.%s%s", schema, host, portStr);
        } else {
            return server;
        }
    }
}
