package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes each request body to a file when {@code sl.httpRequestsLogLocation} names a folder: one
 * subfolder per URL path ("api/v3/agents" -> "api+v3+agents", without the host), one file
 * "request-..." per request holding "METHOD url" and the body.
 */
public class HttpRequestLogger {

    private static final Logger LOG = LogFactory.getLogger(HttpRequestLogger.class);

    public static final String LOG_LOCATION_PROPERTY = "sl.httpRequestsLogLocation";

    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * @return the file written, or null when the location is not set or the file could not be written
     */
    public static String logHttpRequest(String method, String url, String body) {
        String location = SystemPropertiesHelper.getProperty(LOG_LOCATION_PROPERTY);
        if (StringUtils.isNullOrEmpty(location)) {
            return null;
        }
        File folder = new File(location, toFolderName(url));
        File file = new File(folder, String.format("request-%d-%d-%s.txt",
            System.currentTimeMillis(), COUNTER.incrementAndGet(), method));
        try {
            Files.createDirectories(folder.toPath());
            Files.write(file.toPath(), (method + " " + url + "\n" + body).getBytes(StandardCharsets.UTF_8));
            return file.getPath();
        } catch (IOException e) {
            LOG.warn("Could not write the request log file '{}': {}", file, e.toString());
            return null;
        }
    }

    public static void initForTestsOnly() {
        COUNTER.set(0);
    }

    /**
     * The URL's path, without scheme, host and query, its segments joined with '+'.
     */
    private static String toFolderName(String url) {
        String path = url;
        int schemeEnd = path.indexOf("://");
        if (schemeEnd >= 0) {
            int pathStart = path.indexOf('/', schemeEnd + 3);
            path = pathStart < 0 ? "" : path.substring(pathStart);
        }
        int queryStart = path.indexOf('?');
        if (queryStart >= 0) {
            path = path.substring(0, queryStart);
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                // Only letters, digits, '_' and '-', so no segment can be "." or "..".
                segments.add(segment.replaceAll("[^A-Za-z0-9_-]", "_"));
            }
        }
        return String.join("+", segments);
    }
}
