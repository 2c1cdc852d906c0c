/*
 * When sl.httpDebugLog names a logger, sets that logger to DEBUG through the bound LogManager;
 * HttpRequestConfigurator calls this each time it builds a client.
 */
package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.logging.LogManager;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

/**
 * Turns on the debug logs of the HTTP library when {@code sl.httpDebugLog} names its logger.
 */
public class HttpClientLogging {

    public static final String HTTP_DEBUG_LOG_PROPERTY = "sl.httpDebugLog";

    public static void configureLogsDebug() {
        String loggerName = SystemPropertiesHelper.getProperty(HTTP_DEBUG_LOG_PROPERTY);
        LogManager logManager = LogFactory.getLogManager();
        // An unset or empty property, or a null manager from bindLogManager, leaves logging
        // unchanged.
        if (StringUtils.isNotEmpty(loggerName) && logManager != null) {
            logManager.httpLogsDebugOn(loggerName);
        }
    }
}
