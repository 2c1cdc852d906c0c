package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.http.client.SLApacheHttpClient;

/**
 * Creates HTTP clients and keeps the shared one. The shared client is rebuilt when asked for with
 * another token or proxy.
 */
public class SLHttpClientFactory {

    private static SLHttpClient sharedClient;
    private static String sharedClientKey;

    public static SLHttpClient createClient(String token, String proxy) {
        return new SLApacheHttpClient(token, new ProxyInfo(proxy));
    }

    public static synchronized SLHttpClient getSharedClient(String token, String proxy) {
        String key = token + "\n" + proxy;
        if (sharedClient == null || !key.equals(sharedClientKey)) {
            sharedClient = createClient(token, proxy);
            sharedClientKey = key;
        }
        return sharedClient;
    }

    public static synchronized void resetForTestsOnly() {
        sharedClient = null;
        sharedClientKey = null;
    }
}
