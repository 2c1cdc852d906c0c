package io.velradex.onpremise.agents.infra.http.client;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.velradex.dependencies.org.apache.hc.client5.http.classic.ExecRuntime;
import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import io.velradex.dependencies.org.apache.hc.core5.http.ClassicHttpResponse;
import io.velradex.dependencies.org.apache.hc.core5.http.HttpEntity;
import io.velradex.dependencies.org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import io.velradex.onpremise.agents.infra.http.api.SLHttpClient;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;

import javax.net.ssl.SSLProtocolException;

import lombok.SneakyThrows;

import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Static helpers for tests: they build Mockito mocks of the shaded Apache HttpClient 5 classes and
 * of SLHttpClient.
 */
public class SLHttpClientMockUtils {

	/**
	 * Body given to status 200 responses, so their entity yields an empty stream rather than null.
	 */
	public static final String GOOD_EMPTY_RESPONSE = "";

	/**
	 * Mocks closebale http client
	 */
	public static CloseableHttpClient mockClosebaleHttpClientWithResponse(int statusCode) {
		// Create http response
		CloseableHttpResponse httpResponseMock = mockCloseableHttpResponse(statusCode);

		// Create http client mock
		return mockCloseableHttpClient(httpResponseMock);
    }
	
	/**
	 * Mocks closebale http client
	 */
	public static CloseableHttpClient mockClosebaleHttpClientWithResponseAndBody(int statusCode, String responseBody) {
		// Create http response
		CloseableHttpResponse httpResponseMock = mockCloseableHttpResponse(statusCode, responseBody);

		// Create http client mock
		return mockCloseableHttpClient(httpResponseMock);
    }
	
	/**
	 * Mocks http client when it throws an exception
	 */
	public static CloseableHttpClient mockCloseableHttpClientWithException(Exception error) {
		// Create http client mock
	    CloseableHttpClient httpClientMock = Mockito.mock(CloseableHttpClient.class);
	    // execute declares a checked exception, so the stubbing call has to sit in a try block
	    // even though it only records the stub. Mockito's error for an exception that execute
	    // cannot throw is not caught.
	    try {
            // Make http client throw exception
	        Mockito.when(httpClientMock.execute(Matchers.any(HttpUriRequest.class))).thenThrow(error);		
        } catch (IOException ignored) {
        }	    
	    
		return httpClientMock;
	}
	
	/**
	 * Mocks http client, so it will return the provided response
	 */
	private static CloseableHttpClient mockCloseableHttpClient(CloseableHttpResponse httpResponseMock) {
		// Create http client mock
	    CloseableHttpClient httpClientMock = Mockito.mock(CloseableHttpClient.class);
	    try {
            // Make http client return the provided response
	        Mockito.when(httpClientMock.execute(Matchers.any(HttpUriRequest.class))).thenReturn(httpResponseMock);		
        } catch (Exception ignored) {
        }
	    
		return httpClientMock;
	}

	/**
	 * Only status 200 gets a body. Any other code leaves the entity content null.
	 */
	public static CloseableHttpResponse mockCloseableHttpResponse(int statusCode) {
		String responseBody = null;
		
		if (statusCode == 200)  {
			responseBody = GOOD_EMPTY_RESPONSE;
		}
		
		return mockCloseableHttpResponse(statusCode, responseBody);
	}
	
	/**
	 * Lets the reflective checked exceptions from createCloseableHttpResponse pass through without
	 * being declared.
	 */
	@SneakyThrows
	public static CloseableHttpResponse mockCloseableHttpResponse(int statusCode, String responseBody) {
		// Create internal http response
		BasicClassicHttpResponse mockResponse = mock(BasicClassicHttpResponse.class);	
		when(mockResponse.getCode()).thenReturn(statusCode);
		
		HttpEntity httpEntity = mock(HttpEntity.class);
		if (responseBody != null) {
			// The stream is built once, when the stub is set up. Every getContent call returns
			// that same instance, so it can be read through only once. getBytes uses the platform
			// default charset.
			when(httpEntity.getContent()).thenReturn(new ByteArrayInputStream(responseBody.getBytes()));
		} else {
			when(httpEntity.getContent()).thenReturn(null);
		}
		when(mockResponse.getEntity()).thenReturn(httpEntity);
				
		// Create actual response
		return createCloseableHttpResponse(mockResponse);
	}
	
	/**
	 * Mocks http client so that the retry request throws an exception
	 */
	public static <T> SLHttpClient mockRetryException(String errorMsg) {
		// Every sendRequestRetry call throws, whatever its arguments.
		SLHttpClient httpClientMock = mock(SLHttpClient.class);
		 // Make http client throw the exception
		when(httpClientMock.sendRequestRetry(any(), any())).thenThrow(new HttpExceptions.SLHttpException(errorMsg));
		return httpClientMock;
	}
	
	/**
	 * The passed result is changed in place, and that same instance is returned on every call.
	 */
	public static <T> void mockRetryResponse(SLHttpClient httpClientMock, int statusCode, SLHttpResult<T> result) {
		 // Make http client return the provided response
		when(httpClientMock.sendRequestRetry(any(), any())).thenReturn(fillResult(result, statusCode));
	}
	
	public static <T> void mockRetryResponse(SLHttpClient httpClientMock, int statusCode, String errorMessage, SLHttpResult<T> result) {
		 // Make http client return the provided response
		when(httpClientMock.sendRequestRetry(any(), any())).thenReturn(fillResult(result, statusCode, errorMessage));
	}
	
	@SuppressWarnings("deprecation")
	public static CloseableHttpResponse createCloseableHttpResponse(BasicClassicHttpResponse internalResponse) throws Exception, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
	    Constructor<CloseableHttpResponse> resConstructor;
	    // CloseableHttpResponse has no public constructor for this, so it is opened up by
	    // reflection. No ExecRuntime is attached.
	    resConstructor = CloseableHttpResponse.class.getDeclaredConstructor(new Class[] {ClassicHttpResponse.class, ExecRuntime.class});
        resConstructor.setAccessible(true);
        return resConstructor.newInstance(internalResponse, null);
	}
	
	/**
	 * Builds a chain exception → cause → cause. Only the innermost cause has a message, so code
	 * has to look two causes down to match it. Only getCause and getMessage are stubbed.
	 */
	public static RuntimeException mockBouncyCastleException() {
		RuntimeException exceptionMock = mock(RuntimeException.class);
		
		Throwable causeMock1 = mock(Throwable.class);
		InvalidAlgorithmParameterException causeMock2 = mock(InvalidAlgorithmParameterException.class);
	
		when(causeMock1.getCause()).thenReturn(causeMock2);
		when(causeMock2.getMessage()).thenReturn("parameter object not a ECParameterSpec");
				
		when(exceptionMock.getCause()).thenReturn(causeMock1);
		
		return exceptionMock;		
	}
	
	public static RuntimeException mockSslBrokenPipeCause() {
		RuntimeException exceptionMock = mock(RuntimeException.class);
		
		Throwable causeMock1 = mock(Throwable.class);
		SSLProtocolException causeMock2 = mock(SSLProtocolException.class);
	
		when(causeMock1.getCause()).thenReturn(causeMock2);
		when(causeMock2.getMessage()).thenReturn("Broken pipe");
				
		when(exceptionMock.getCause()).thenReturn(causeMock1);
		
		return exceptionMock;		
	}
	
	/**
	 * The status message is set only for non-OK codes. OK results keep whatever message they
	 * already had.
	 */
	private static <T> SLHttpResult<T> fillResult(SLHttpResult<T> result, int statusCode, String errorMessage) {
		result.setStatusCode(statusCode);
		
		if (!result.isStatusCodeOk()) {
			result.setStatusMessage(errorMessage);
		}
		
		return result;
	}
	
	/**
	 * Fills the result according to the status code.
	 */
	private static <T> SLHttpResult<T> fillResult(SLHttpResult<T> result, int statusCode) {
		result.setStatusCode(statusCode);
		
		if (!result.isStatusCodeOk()) {
			// The message comes from the exception built for this code. 404 gives the not-found
			// exception type.
			result.setStatusMessage(createFakeException(result).getMessage());
		}
		
		return result;
	}
	
	/**
	 * Creates a generic exception according to result status code
	 */
	private static HttpExceptions.SLHttpException createFakeException(SLHttpResult<?> result) {
		if (result.getStatusCode() == 404) {
			return new HttpExceptions.SLHttp404NotFoundException(result);
		} 
		return new HttpExceptions.SLHttpException(result);
	}
}
