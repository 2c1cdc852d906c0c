/*
 * Runtime exceptions for failed HTTP calls, each able to carry the SLHttpResult of that call. The
 * constructors that take a result copy the exception message into the result's status message when
 * it has none. The 404 subclass sends its fixed message down that same path.
 */
package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.onpremise.agents.infra.http.api.HttpClientLogFormatter;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;
import lombok.Getter;
import lombok.Setter;

public class HttpExceptions {

    @Getter
    @Setter
    public static class SLHttpException extends RuntimeException{

        private SLHttpResult<?> result;

        public SLHttpException(SLHttpResult<?> result) {
            // Builds the message from the result's status code and from its body as rendered by
            // HttpClientLogFormatter.bodyToLogString.
            this(String.format("Server response error: status code=%s and body=%s", result.getStatusCode(), HttpClientLogFormatter.bodyToLogString(result.getBody())), result);
        }

        public SLHttpException(String message, SLHttpResult<?> result){
            this(message);
            this.result = result;
            // The passed result is changed in place, and a status message already set on it is
            // kept.
            if (result.getStatusMessage() == null) { result.setStatusMessage(message); }
        }

        public SLHttpException(String message, SLHttpResult<?> result, Throwable cause){
            this(message, cause);
            this.result = result;
            if (result.getStatusMessage() == null) { result.setStatusMessage(message); }
        }

        public SLHttpException(String message){
            super(message);
        }

        public SLHttpException(String message, Throwable reason){
            super(message, reason);
        }
    }

    public static class SLHttp404NotFoundException extends SLHttpException {
        public SLHttp404NotFoundException(SLHttpResult<?> result){
            super("Returned status code 404 (url not found)", result);
        }
    }
}
