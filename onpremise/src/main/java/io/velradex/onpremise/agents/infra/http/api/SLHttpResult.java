package io.velradex.onpremise.agents.infra.http.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The outcome of a request: status code (0 when no answer came), status message, the raw body and
 * the body read as the request's response class.
 */
@Getter
@Setter
@NoArgsConstructor
public class SLHttpResult<T> {

    /**
     * The result of a request whose answer has no data, such as a file download.
     */
    public static class SLHttpResultVoid extends SLHttpResult<Void> {
    }

    private int statusCode;
    private String statusMessage;
    private String body;
    private T data;

    public SLHttpResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isStatusCodeOk() {
        return statusCode >= 200 && statusCode < 300;
    }
}
