/*
 * Sends agent log data to the server's log submission endpoint as a POST, using the HTTP client
 * inherited from SLServiceProxy. Both sendLogs overloads wrap their arguments in a
 * SubmitLogsRequest and funnel into submittLogs, which reports the outcome as a boolean instead of
 * throwing.
 */
package io.velradex.onpremise.agents.logs.service.proxy.api;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.configuration.SLAgentConfiguration;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLServiceProxy;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

public class LogsServiceProxyHandler extends SLServiceProxy implements LogsServiceProxy {

    private static final Logger LOG = LogFactory.getLogger(LogsServiceProxyHandler.class);

    public static final String LOG_SUBMISSION_URL = "/v2/logsubmission/";

    /**
     * Field initializers run after the superclass constructor, so getServer() here already returns
     * the server passed to super.
     */
    private String url = getServer() + LOG_SUBMISSION_URL;

    public LogsServiceProxyHandler(SLAgentConfiguration configuration) {
        super(configuration.getToken(), configuration.getServer(), configuration.getProxy(), true);
    }

    @Override
    public boolean sendLogs(String customerId, String appName, LogData log) {
        // Without a lab, the request carries a null labId.
        return sendLogs(customerId, appName, null, log);
    }

    @Override
    public boolean sendLogs(String customerId, String appName, String labId, LogData log) {
        return submittLogs(new SubmitLogsRequest(customerId, appName, labId, log));
    }

    /**
     * Any exception from building or sending the request is caught and logged, and false is
     * returned. The response is typed Void, so no body is read.
     */
    protected boolean submittLogs(SubmitLogsRequest request) {
        try {
            LOG.info("Submitting logs");
            getHttpClient().sendPostRequest(new SLHttpRequest<>(getTag(), url, request, Void.class));
            LOG.info("Done submitting logs.");
            return true;
        } catch (Exception e) {
            LOG.error("Failed while trying to submit logs. Error:", e);
            return false;
        }
    }

    @Override
    public String getTag() {
        return "LS";
    }
}
