package io.velradex.onpremise.agents.infra.http.api;

import lombok.Getter;

/**
 * Base of the classes that call one server service. Subclasses build their URLs as
 * getServer() + path and send them through getHttpClient().
 */
@Getter
public abstract class SLServiceProxy {

    private final String server;
    private final SLHttpClient httpClient;

    /**
     * @param newHttpClient true: a client of its own; false: the shared client of SLHttpClientFactory
     */
    public SLServiceProxy(String token, String server, String proxy, boolean newHttpClient) {
        this.server = server;
        this.httpClient = newHttpClient
            ? SLHttpClientFactory.createClient(token, proxy)
            : SLHttpClientFactory.getSharedClient(token, proxy);
    }

    /**
     * The tag this proxy's requests carry in the logs.
     */
    public abstract String getTag();
}
