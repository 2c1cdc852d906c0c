/*
 * Builds a GET request for an agent's configuration and returns the response's data as the
 * requested type. The query always includes all three parameters.
 */
package io.velradex.onpremise.agents.commons.configuration.service.proxy;

import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLServiceProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Asks the server for the agent's configuration of an app and build session.
 */
public class ConfigurationServiceProxy extends SLServiceProxy {
    public static final String CONFIGURATION_URL = "/v2/agents/configuration";

    public ConfigurationServiceProxy(String token, String server, String proxy) {
        super(token, server, proxy, false);
    }

    /**
     * Throws when the server cannot be reached or refuses the request.
     */
    public <T> T getConfiguration(Class<T> configurationType, String appName, String buildSessionId, String labId) throws UnsupportedEncodingException {
        // For example, appName=demo, buildSessionId=bs-1 and labId=lab-1 give
        // /v2/agents/configuration?appName=demo&buildSessionId=bs-1&labId=lab-1 after the server
        // address.
        String url = getServer() + CONFIGURATION_URL + "?appName=" + encode(appName)
                + "&buildSessionId=" + encode(buildSessionId) + "&labId=" + encode(labId);
        return getHttpClient().sendGetRequest(new SLHttpRequest<>(getTag(), url, null, configurationType)).getData();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // A null value becomes an empty parameter such as "labId=" instead of being left out.
        // URLEncoder uses form encoding, so spaces become '+'.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    @Override
    public String getTag() {
        return "CS";
    }
}
