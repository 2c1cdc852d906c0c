package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;

/**
 * Retry settings of the HTTP client, read on each use.
 */
public class SLHttpConfiguration {

    public static final String MAX_ATTEMPTS_PROPERTY = "sl.httpMaxAttempts";
    public static final String ATTEMPT_INTERVAL_PROPERTY = "sl.httpAttemptInterval";

    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    private static final int DEFAULT_ATTEMPT_INTERVAL_SECS = 1;

    /**
     * How many times a retried request is sent at most (at least once).
     */
    public static int getMaxAttempts() {
        return Math.max(1, SystemPropertiesHelper.getIntProperty(MAX_ATTEMPTS_PROPERTY, DEFAULT_MAX_ATTEMPTS));
    }

    /**
     * Seconds to wait between two attempts.
     */
    public static int getAttemptIntervalSecs() {
        return SystemPropertiesHelper.getIntProperty(ATTEMPT_INTERVAL_PROPERTY, DEFAULT_ATTEMPT_INTERVAL_SECS);
    }
}
