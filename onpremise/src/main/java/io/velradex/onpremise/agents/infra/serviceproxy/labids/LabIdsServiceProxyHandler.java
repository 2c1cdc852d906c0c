/*
 * Fetches the build session the server holds for a lab id with a GET request, and turns any
 * failure into a logged error and a null result.
 */
package io.velradex.onpremise.agents.infra.serviceproxy.labids;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLServiceProxy;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.types.BuildSessionData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LabIdsServiceProxyHandler extends SLServiceProxy implements LabIdsServiceProxy {
    private static final Logger LOG = LogFactory.getLogger(LabIdsServiceProxyHandler.class);

    public static final String LAB_IDS_URL = "/v2/lab-ids/";
    public static final String BUILD_SESSION_PATH = "/build-session";

    public LabIdsServiceProxyHandler(String token, String server, String proxy) {
        super(token, server, proxy, false);
    }

    @Override
    public BuildSessionData getBuildSessionData(String labId) {
        try {
            // URL-encoding keeps the lab id inside one path segment; e.g. lab id "a b" gives the
            // path /v2/lab-ids/a+b/build-session on the server.
            String url = getServer() + LAB_IDS_URL + URLEncoder.encode(labId, "UTF-8") + BUILD_SESSION_PATH;
            return getHttpClient().sendGetRequest(new SLHttpRequest<>(getTag(), url, null, BuildSessionData.class)).getData();
        } catch (UnsupportedEncodingException | RuntimeException e) {
            // Runtime failures from the HTTP client are caught too, so a failed request reaches
            // the caller as null rather than as an exception.
            LOG.error("Failed to get the build session of lab id '{}'. Error:", labId, e);
            return null;
        }
    }

    @Override
    public String getTag() {
        return "LI";
    }
}
