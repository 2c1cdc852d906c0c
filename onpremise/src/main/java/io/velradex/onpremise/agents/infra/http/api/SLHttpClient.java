package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.http.client.HttpExceptions;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

/**
 * Sends requests to the server. The send methods throw HttpExceptions.SLHttpException on failure
 * or a non-2xx code (SLHttp404NotFoundException for 404); sendRequestRetry repeats a request up to
 * SLHttpConfiguration.getMaxAttempts() times.
 */
public abstract class SLHttpClient {

    private static final Logger LOG = LogFactory.getLogger(SLHttpClient.class);

    /**
     * One way of sending a request, repeated by sendRequestRetry.
     */
    public interface RequestRetry<T> {

        SLHttpResult<T> execute(SLHttpRequest<T> request);

        /**
         * Whether a failure with this code (0: no answer) is worth another attempt. An unauthorized
         * token, a forbidden or missing resource and a wrong method are not.
         */
        default boolean isRecoverableError(int httpCode) {
            return httpCode != 401 && httpCode != 403 && httpCode != 404 && httpCode != 405;
        }
    }

    protected final String token;
    protected final ProxyInfo proxyInfo;

    public SLHttpClient(String token, ProxyInfo proxyInfo) {
        this.token = token;
        this.proxyInfo = proxyInfo;
    }

    public abstract void initConnection(SLHttpRequest.RequestContentType contentType);

    public abstract <T> SLHttpResult<T> sendPostRequest(SLHttpRequest<T> request);

    public abstract <T> SLHttpResult<T> sendPutRequest(SLHttpRequest<T> request);

    public abstract <T> SLHttpResult<T> sendGetRequest(SLHttpRequest<T> request);

    public abstract <T> SLHttpResult<T> sendDeleteRequest(SLHttpRequest<T> request);

    /**
     * Saves the body of a GET of fromUrl to the file toFileName; the result carries the status code.
     */
    public abstract SLHttpResult.SLHttpResultVoid downloadFileRequest(String serviceTag, String fromUrl, String toFileName);

    /**
     * Errors after which no other attempt is made (the JVM's own errors, such as OutOfMemoryError).
     */
    public boolean isFatalError(Throwable e) {
        return e instanceof Error;
    }

    /**
     * Throws for a non-2xx code; otherwise fills the result's data from its body: the raw body for
     * String, the JSON read as responseClass for others, nothing for Void, null or an empty body.
     */
    public <T> void handleResponse(SLHttpResult<T> result, Class<T> responseClass) {
        if (!result.isStatusCodeOk()) {
            if (result.getStatusCode() == 404) {
                throw new HttpExceptions.SLHttp404NotFoundException(result);
            }
            throw new HttpExceptions.SLHttpException(result);
        }
        if (responseClass == null || responseClass == Void.class || StringUtils.isNullOrEmpty(result.getBody())) {
            return;
        }
        if (responseClass == String.class) {
            result.setData(responseClass.cast(result.getBody()));
        } else {
            result.setData(JsonObjectMapper.fromJson(result.getBody(), responseClass));
        }
    }

    /**
     * Sends the request through retry until it succeeds, fails with a code or an exception that
     * retry does not call recoverable, or the attempts run out. A 404 exception and fatal errors
     * end it at once.
     *
     * The result type is raw, so a stub (as in SLHttpClientMockUtils) can return any result.
     *
     * @return the last result (a failed one when its code is not recoverable or attempts ran out)
     * @throws HttpExceptions.SLHttpException when the last attempt threw or a fatal error occurred
     */
    @SuppressWarnings("rawtypes")
    public <T> SLHttpResult sendRequestRetry(SLHttpRequest<T> request, RequestRetry<T> retry) {
        int maxAttempts = SLHttpConfiguration.getMaxAttempts();
        SLHttpResult<T> result = null;
        Throwable lastError = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                result = retry.execute(request);
                lastError = null;
                if (result.isStatusCodeOk() || !retry.isRecoverableError(result.getStatusCode())) {
                    return result;
                }
                LOG.warn("[{}] Attempt {}/{} of '{}' returned status code {}", request.getServiceTag(), attempt, maxAttempts, request.getUrl(), result.getStatusCode());
            } catch (HttpExceptions.SLHttp404NotFoundException e) {
                throw e;
            } catch (Throwable e) {
                result = resultOf(e);
                if (isFatalError(e)) {
                    throw new HttpExceptions.SLHttpException("Fatal error while sending '" + request.getUrl() + "': " + e, result, e);
                }
                if (!retry.isRecoverableError(result.getStatusCode())) {
                    LOG.warn("[{}] Sending '{}' failed, not retried: {}", request.getServiceTag(), request.getUrl(), e.toString());
                    return result;
                }
                lastError = e;
                LOG.warn("[{}] Attempt {}/{} of '{}' failed: {}", request.getServiceTag(), attempt, maxAttempts, request.getUrl(), e.toString());
            }
            if (attempt < maxAttempts && !sleepBetweenAttempts()) {
                break;
            }
        }
        if (lastError != null) {
            throw new HttpExceptions.SLHttpException("Sending '" + request.getUrl() + "' failed after " + maxAttempts + " attempts", result, lastError);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> SLHttpResult<T> sendPostRetry(SLHttpRequest<T> request) {
        return sendRequestRetry(request, this::sendPostRequest);
    }

    /**
     * Requests are sent uncompressed.
     */
    protected boolean isCompressRequests() {
        return false;
    }

    protected void logRequestStart(String serviceTag, String method, String url, String body) {
        LOG.debug("[{}] {} {}", serviceTag, method, url);
        if (body != null) {
            LOG.debug("[{}] Request body: {}", serviceTag, HttpClientLogFormatter.bodyToLogString(body));
            HttpRequestLogger.logHttpRequest(method, url, body);
        }
    }

    protected void logRequestEnd(String serviceTag, String method, String url, SLHttpResult<?> result, boolean ignoreError404) {
        if (result.isStatusCodeOk() || (ignoreError404 && result.getStatusCode() == 404)) {
            LOG.debug("[{}] {} {} returned status code {}", serviceTag, method, url, result.getStatusCode());
        } else {
            LOG.error("[{}] {} {} failed, status code {}, body: {}", serviceTag, method, url, result.getStatusCode(),
                HttpClientLogFormatter.bodyToLogString(result.getBody()));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> SLHttpResult<T> resultOf(Throwable e) {
        if (e instanceof HttpExceptions.SLHttpException && ((HttpExceptions.SLHttpException) e).getResult() != null) {
            return (SLHttpResult<T>) ((HttpExceptions.SLHttpException) e).getResult();
        }
        SLHttpResult<T> result = new SLHttpResult<>();
        result.setStatusMessage(e.toString());
        return result;
    }

    /**
     * @return false when interrupted, so no more attempts are made
     */
    private static boolean sleepBetweenAttempts() {
        try {
            Thread.sleep(SLHttpConfiguration.getAttemptIntervalSecs() * 1000L);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
