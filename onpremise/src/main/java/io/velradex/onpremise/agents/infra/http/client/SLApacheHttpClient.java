/*
 * Sends GET, POST, PUT and DELETE requests through one Apache HttpClient 5 client and turns each
 * response into an SLHttpResult. POST, PUT and DELETE with data first set the request entity
 * through fillHttpRequestBody. Every verb then goes through sendHttpRequest, which applies
 * per-request settings from the HttpRequestConfigurator, executes the request and fills the
 * result. A Bouncy Castle provider failure or a broken SSL pipe is retried once on the same
 * thread, after reordering security providers or rebuilding the client; other failures are
 * rethrown as SLHttpException.
 */
package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.dependencies.org.apache.hc.client5.http.ClientProtocolException;
import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpDelete;
import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpGet;
import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpPost;
import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpPut;
import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.HttpClients;
import io.velradex.dependencies.org.apache.hc.core5.http.HttpEntity;
import io.velradex.dependencies.org.apache.hc.core5.http.io.entity.StringEntity;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.http.api.ProxyInfo;
import io.velradex.onpremise.agents.infra.http.api.SLHttpClient;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;
import io.velradex.onpremise.agents.infra.http.utils.FileDownloadExecutor;
import io.velradex.onpremise.agents.infra.http.utils.HttpRequestResponseMapper;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import lombok.Getter;
import lombok.Setter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SLApacheHttpClient extends SLHttpClient {
	private static Logger LOG = LogFactory.getLogger(SLApacheHttpClient.class);
	
	@Setter @Getter private CloseableHttpClient httpClient;
	private SecurityProvidersOrganizer securityProvidersOrganizer = new SecurityProvidersOrganizer();
	// Set on a thread while a failed request is sent once more, so that a failing resend is reported.
	private final ThreadLocal<Boolean> resending = new ThreadLocal<>();

	/**
	 * Built from the token, the compression flag and the proxy settings. It configures the client
	 * builder, each request, request content types and the download reader.
	 */
	private HttpRequestConfigurator requestConfigurator;

	public SLApacheHttpClient(String token, ProxyInfo proxyInfo){
	    super(token, proxyInfo);
	    // The configurator must exist before initInternalHttpClient runs, because that method
	    // passes the client builder through it.
	    this.requestConfigurator = new HttpRequestConfigurator(token, isCompressRequests(), proxyInfo);
		initInternalHttpClient();
	}

	@Override
	public void initConnection(SLHttpRequest.RequestContentType contentType) {
		// nothing to do here
	}

	@Override
	public<T> SLHttpResult<T> sendPostRequest(SLHttpRequest<T> request) {
		HttpPost httpPost = new HttpPost(request.getUrl());
		String body = fillHttpRequestBody(request, httpPost);
		return sendHttpRequest(request, httpPost, body);
	}

	@Override
	public <T> SLHttpResult<T> sendPutRequest(SLHttpRequest<T> request) {
		HttpPut httpPut = new HttpPut(request.getUrl());
		String body = fillHttpRequestBody(request, httpPut);
		return sendHttpRequest(request, httpPut, body);
	}

	private <T> String fillHttpRequestBody(SLHttpRequest<T> request,
										 HttpUriRequestBase httpRequest) {
		String body;
		Object requestData = request.getRequestData();
		// An HttpEntity supplied by the caller is sent unchanged, and only its class name is
		// returned for the request log. Any other data is serialized to JSON and wrapped in a
		// StringEntity with the content type the configurator picks for the request; that JSON is
		// returned.
		if(requestData instanceof HttpEntity) {
			HttpEntity httpEntity = (HttpEntity) requestData;
			httpRequest.setEntity(httpEntity);
			body = requestData.getClass().getName();
		} else {
			body = JsonObjectMapper.toJson(requestData);
			StringEntity stringEntity = new StringEntity(body, requestConfigurator.resolveContentType(request));
			httpRequest.setEntity(stringEntity);
		}
		return body;
	}
	
	@Override
	public<T> SLHttpResult<T> sendGetRequest(SLHttpRequest<T> request) {
		HttpGet httpGet = new HttpGet(request.getUrl());
		return sendHttpRequest(request, httpGet, null);
	}
	
	@Override
	public<T> SLHttpResult<T> sendDeleteRequest(SLHttpRequest<T> request) {
		// With no request data the DELETE carries no entity and a null body is logged; otherwise
		// its data becomes the body, as for a POST.
		if(request.getRequestData() == null) {
			HttpDelete httpDelete = new HttpDelete(request.getUrl());
			return sendHttpRequest(request, httpDelete, null);
		}

		HttpDelete httpDelete = new HttpDelete(request.getUrl());
		String body = fillHttpRequestBody(request, httpDelete);
		return sendHttpRequest(request, httpDelete, body);
	}
	
	@Override
	public SLHttpResult.SLHttpResultVoid downloadFileRequest(String serviceTag, String fromUrl, String toFileName) {
		// Each download gets a new reader over the shared client, configurator and provider
		// organizer.
		FileDownloadExecutor.FileReader reader = new FileDownloadReader(httpClient, requestConfigurator, securityProvidersOrganizer);
		return FileDownloadExecutor.execute(fromUrl, toFileName, null, reader);
	}

	@Override
	public boolean isFatalError(Throwable e) {
		// In httpclient5, protocol exceptions are usually considered as fatal exception.
		return super.isFatalError(e) || e instanceof ClientProtocolException;
	}
	
	protected <T> SLHttpResult<T> sendHttpRequest(SLHttpRequest<T> slRequest, HttpUriRequestBase httpRequest, String nullableBody) {
        // Requests sent through this overload are configured as AUTHORIZED.
        return sendHttpRequest(slRequest, httpRequest, AuthorizationMode.AUTHORIZED, nullableBody);
    }

	protected <T> SLHttpResult<T> sendHttpRequest(SLHttpRequest<T> slRequest, HttpUriRequestBase httpRequest, AuthorizationMode authorized, String nullableBody){
		logRequestStart(slRequest.getServiceTag(), httpRequest.getMethod(), slRequest.getUrl(), nullableBody);
		
		CloseableHttpResponse response = null;
		SLHttpResult<T> slResult = new SLHttpResult<>();
		
		try {
			requestConfigurator.configureRequest(httpRequest, authorized, slRequest.getServiceTag(), slRequest.isIgnoreError404());

			response = httpClient.execute(httpRequest);
			fillResult(slRequest, httpRequest.getMethod(), response, slResult, slRequest.getResponseClass());
			return slResult;
		} catch (ClientProtocolException protocolException) {
			// handleClientProtocolException only builds the exception and it is thrown here, so
			// protocol errors never reach the resend branches below.
			throw handleClientProtocolException(httpRequest, slResult, protocolException);
		} catch(HttpExceptions.SLHttp404NotFoundException e) {
			slResult.setStatusCode(404);
			throw e;
		} catch (final Throwable e) {
			// The thread-local flag limits resending to one attempt. The nested call sees the flag
			// set, so a second failure of either kind falls through to handleErrorResponse.
			if(resending.get() == null && ExceptionMatchers.isBouncyCastleProviderException(e)) {
				//in this case body was added to request, no problem in case of multiple calls.
				securityProvidersOrganizer.moveSunECProviderOnTop();
				// The same request object is re-sent, once. Its entity is already set, so the body
				// is not rebuilt.
				resending.set(Boolean.TRUE);
				return sendHttpRequest(slRequest, httpRequest, nullableBody);
			} else if(resending.get() == null && ExceptionMatchers.isSslBrokenPipeException(e)) {
				// Closing and rebuilding the client gives the resend a fresh client in place of
				// the one whose SSL pipe broke.
				restartInternalClient();
				resending.set(Boolean.TRUE);
				return sendHttpRequest(slRequest, httpRequest, nullableBody);
			}
			// handleErrorResponse always throws, so this return never yields a value.
			return handleErrorResponse(httpRequest, slResult, e);
		} finally {
			// Runs for the nested resend as well as the outer call. The provider order is restored
			// and the resend flag cleared, so the next request on this thread starts with the
			// original providers and may resend again.
			logRequestEnd(slRequest.getServiceTag(), httpRequest.getMethod(), slRequest.getUrl(), slResult, slRequest.isIgnoreError404());
			closeResponse(response);
			securityProvidersOrganizer.restoreOriginalOrder();
			resending.remove();
		}
	}

	private HttpExceptions.SLHttpException handleClientProtocolException(HttpUriRequestBase httpRequest, SLHttpResult slResult, ClientProtocolException protocolException) {
		// The cause, when present, is what gets logged, both as text and as its UTF-8 byte values.
		// The returned exception keeps the ClientProtocolException itself as its cause and names
		// the method and path.
		Throwable original = protocolException.getCause() != null ? protocolException.getCause() : protocolException;
		String originalMessage = original.getMessage();
		if (originalMessage != null) {
			LOG.error("Exception message is: " + originalMessage);
			LOG.error("Exception message in bytes is: " + Arrays.toString(originalMessage.getBytes(StandardCharsets.UTF_8)));
		}
		return new HttpExceptions.SLHttpException("Exception during call " + httpRequest.getMethod() + " " + httpRequest.getPath(), slResult, protocolException);
	}

	protected <T> SLHttpResult<T> fillResult(SLHttpRequest<T> request, String method, CloseableHttpResponse response, SLHttpResult<T> slResult, Class<T> responseClass) throws IOException, UnsupportedOperationException {
		// The status code is set before the body is read, so it stays on the result even if
		// reading throws IOException. When the entity cannot give a stream, the error is logged
		// and a null stream is handed to the mapper.
		slResult.setStatusCode(response.getCode());
        HttpEntity responseHttpEntity = response.getEntity();
        if (responseHttpEntity != null) {
            InputStream contentStream = null;
        	try {
	            contentStream = responseHttpEntity.getContent();            
	        } catch(UnsupportedOperationException ue) {
	        	LOG.error("Exception in reading response content", ue);
	        }
			HttpRequestResponseMapper.setResponseBody(slResult, contentStream);
        }
        
        logRequestEnd(request.getServiceTag(), method, request.getUrl(), slResult, request.isIgnoreError404());
        handleResponse(slResult, responseClass);
		return slResult;
	}

	protected void initInternalHttpClient(){
		// Returns early when a client exists. restartInternalClient relies on closeClient nulling
		// the field so that a new client gets built here.
		if(httpClient != null) { return; }

		// useSystemProperties lets the builder take JVM system properties, such as proxy settings,
		// before the configurator adds its own configuration.
		HttpClientBuilder httpClientBuilder = HttpClients.custom().useSystemProperties();
		httpClientBuilder = requestConfigurator.initRequestConfiguration(httpClientBuilder);
		httpClient = httpClientBuilder.build();
	}

	protected void restartInternalClient(){
		closeClient();
		initInternalHttpClient();
	}

	protected void closeResponse(final CloseableHttpResponse response) {
		try {
			if(response != null) {
				response.close();
			}
		} catch(final Exception ex) {
			// nothing to do, not important.
		}
	}

	protected void closeClient() {
		try {
			// The field is nulled in the finally block even when close throws, so a later
			// initInternalHttpClient always builds a new client.
			if(httpClient != null) { httpClient.close(); }
		} catch (final Exception ex) {
			/**nothing to do*/
		} finally { httpClient = null; }
	}

	protected <T> SLHttpResult<T> handleErrorResponse(HttpUriRequestBase httpRequest, SLHttpResult<T> slResult, Throwable e){
		String msg = String.format("Failed to send '%s' request to '%s'. Error: %s", httpRequest.getMethod(), httpRequest.getRequestUri(), e.toString());
		// An SLHttpException is wrapped without being logged here, while any other error is logged
		// with its stack trace first. Either way a new SLHttpException carrying the result is
		// thrown.
		if(!(e instanceof HttpExceptions.SLHttpException)){
			LOG.error(msg, e);
		}
		throw new HttpExceptions.SLHttpException(msg, slResult, e);
	}
	
	@Override
	public String toString() {
		// Prefixes the superclass string with the runtime class name, giving for example
		// "SLApacheHttpClient [...]".
		return String.format("%s [%s]", this.getClass().getSimpleName(), super.toString());
	}

}
