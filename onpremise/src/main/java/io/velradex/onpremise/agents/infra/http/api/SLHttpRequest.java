package io.velradex.onpremise.agents.infra.http.api;

import lombok.Getter;
import lombok.Setter;

/**
 * One request to the server: the service tag for logs, the URL, the data sent as the body (null
 * for none) and the class the response body is read into.
 */
@Getter
public class SLHttpRequest<T> {

    /**
     * The content types a request body can have.
     */
    public enum RequestContentType {
        JSON
    }

    private final String serviceTag;
    private final String url;
    private final Object requestData;
    private final Class<T> responseClass;

    /**
     * True when a 404 answer is expected, so it is not logged as an error.
     */
    @Setter
    private boolean ignoreError404;

    public SLHttpRequest(String serviceTag, String url, Object requestData, Class<T> responseClass) {
        this.serviceTag = serviceTag;
        this.url = url;
        this.requestData = requestData;
        this.responseClass = responseClass;
    }
}
