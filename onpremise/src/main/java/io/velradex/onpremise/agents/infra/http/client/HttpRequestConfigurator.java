package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.dependencies.org.apache.hc.client5.http.auth.AuthScope;
import io.velradex.dependencies.org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import io.velradex.dependencies.org.apache.hc.client5.http.config.ConnectionConfig;
import io.velradex.dependencies.org.apache.hc.client5.http.config.RequestConfig;
import io.velradex.dependencies.org.apache.hc.client5.http.entity.GzipCompressingEntity;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import io.velradex.dependencies.org.apache.hc.core5.http.ContentType;
import io.velradex.dependencies.org.apache.hc.core5.http.HttpEntity;
import io.velradex.dependencies.org.apache.hc.core5.http.HttpHeaders;
import io.velradex.dependencies.org.apache.hc.core5.http.HttpHost;
import io.velradex.dependencies.org.apache.hc.core5.util.Timeout;
import io.velradex.onpremise.agents.infra.http.api.AgentIdentificationDataHolder;
import io.velradex.onpremise.agents.infra.http.api.ProxyInfo;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

/**
 * Sets up the HTTP client (proxy, timeouts) and each request (token, agent headers, body).
 */
public class HttpRequestConfigurator {

    public static final String METADATA_HEADER = "sl-metadata";
    public static final String LAB_ID_HEADER = "sl-lab-id";

    /**
     * Modest limits, so a server that does not answer cannot hang the application.
     */
    private static final Timeout CONNECT_TIMEOUT = Timeout.ofSeconds(5);
    private static final Timeout RESPONSE_TIMEOUT = Timeout.ofSeconds(15);

    private final String token;
    private final boolean compress;
    private final ProxyInfo proxyInfo;

    public HttpRequestConfigurator(String token, boolean compress, ProxyInfo proxyInfo) {
        this.token = token;
        this.compress = compress;
        this.proxyInfo = proxyInfo;
    }

    /**
     * Request bodies are JSON (SLHttpRequest.RequestContentType.JSON), in UTF-8.
     */
    public ContentType resolveContentType(SLHttpRequest<?> request) {
        return ContentType.APPLICATION_JSON;
    }

    /**
     * Adds the headers (replacing earlier ones, as a request may be sent again) and, when requests
     * are compressed, gzips the body. The service tag and the 404 flag do not change the request.
     */
    public void configureRequest(HttpUriRequestBase request, AuthorizationMode authorizationMode, String serviceTag, boolean ignoreError404) {
        if (authorizationMode == AuthorizationMode.AUTHORIZED) {
            request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        }
        request.setHeader(METADATA_HEADER, AgentIdentificationDataHolder.getMetadataJson());
        String labId = AgentIdentificationDataHolder.getLabId();
        if (StringUtils.isNotEmpty(labId)) {
            request.setHeader(LAB_ID_HEADER, labId);
        }
        HttpEntity entity = request.getEntity();
        if (compress && entity != null && entity.getContentEncoding() == null) {
            request.setEntity(new GzipCompressingEntity(entity));
        }
    }

    /**
     * Sets the timeouts, and the proxy (with its credentials) when one is given; turns on the HTTP
     * library's debug logs when asked.
     */
    public HttpClientBuilder initRequestConfiguration(HttpClientBuilder builder) {
        HttpClientLogging.configureLogsDebug();
        builder.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
            // As the client builder's useSystemProperties, for the TLS settings of the connections.
            .useSystemProperties()
            .setDefaultConnectionConfig(ConnectionConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).build())
            .build());
        builder.setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(RESPONSE_TIMEOUT).build());
        if (proxyInfo != null && !proxyInfo.isEmpty()) {
            builder.setProxy(new HttpHost(proxyInfo.getProtocol(), proxyInfo.getHost(), proxyInfo.getPort()));
            if (proxyInfo.isAuthorized()) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxyInfo.getHost(), proxyInfo.getPort()),
                    new UsernamePasswordCredentials(proxyInfo.getUser(), proxyInfo.getPassword().toCharArray()));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        return builder;
    }
}
