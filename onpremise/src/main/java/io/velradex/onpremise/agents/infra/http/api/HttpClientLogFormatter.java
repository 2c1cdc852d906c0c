package io.velradex.onpremise.agents.infra.http.api;

/**
 * Formats HTTP bodies for log lines.
 */
public class HttpClientLogFormatter {

    public static final int MAX_BODY_LOG_LENGTH = 1000;

    /**
     * The body as is, or its first MAX_BODY_LOG_LENGTH characters and its length when longer.
     */
    public static String bodyToLogString(String body) {
        if (body == null || body.length() <= MAX_BODY_LOG_LENGTH) {
            return body;
        }
        return body.substring(0, MAX_BODY_LOG_LENGTH) + "... (" + body.length() + " characters)";
    }
}
