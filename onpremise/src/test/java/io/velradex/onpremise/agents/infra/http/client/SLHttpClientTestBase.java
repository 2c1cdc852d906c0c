/*
 * Provides shared test scenarios for SLHttpClient implementations: each helper takes a client
 * supplied by a subclass test and checks how many times a spied RequestRetry's execute is called.
 * Fake RequestRetry objects either return a result with a chosen status code or throw, and fake
 * requests carry a fixed tag, URL and String response type. Before each test method the attempt
 * count and interval system properties are set to 1; after each one they are cleared and
 * SLHttpClientFactory is reset, so the settings do not carry over into later tests.
 */
package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.http.api.SLHttpClient;
import io.velradex.onpremise.agents.infra.http.api.SLHttpClient.RequestRetry;
import io.velradex.onpremise.agents.infra.http.api.SLHttpClientFactory;
import io.velradex.onpremise.agents.infra.http.api.SLHttpConfiguration;
import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;

import org.mockito.Matchers;
import org.mockito.Mockito;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

public class SLHttpClientTestBase {
	
	protected static final String REQUEST_DATA = "Fake request data";
	protected static final String FAKE_URL = "fake-url";
	protected static final String TEST_TAG = "TEST";
	
	// Mocks
	protected static final String FAKE_EXCEPTION_MSG = "Fake exception";
	/**
	 * Instance fields, so each test class instance gets its own exception objects; the plain one
	 * wraps an empty result, the 404 one a result built with code 404.
	 */
	protected HttpExceptions.SLHttpException FAKE_SL_EXCEPTION = new HttpExceptions.SLHttpException(FAKE_EXCEPTION_MSG, new SLHttpResult<>());
	protected HttpExceptions.SLHttp404NotFoundException FAKE_SL_404_EXCEPTION = new HttpExceptions.SLHttp404NotFoundException(new SLHttpResult<>(404));
	
	@BeforeMethod
	public void configure() {
		SystemPropertiesHelper.setProperty("sl.httpMaxAttempts", 1);
		SystemPropertiesHelper.setProperty("sl.httpAttemptInterval", 1);
	}
	
	@AfterMethod
	public void clearProperties() {
		System.clearProperty("sl.httpMaxAttempts");
		System.clearProperty("sl.httpAttemptInterval");
		SLHttpClientFactory.resetForTestsOnly();
	}
	
	/**
	 * The client must be a Mockito spy or mock for verify to work on it. The check sits in the
	 * catch, so it runs only when sendGetRequest throws.
	 */
	protected void sendRequest_httpClientThrowsAnyException_responseNotHandled(SLHttpClient httpClientSpy) {
		try {
			// Act
			httpClientSpy.sendGetRequest(createFakeNoDataRequest());
		  } catch (Exception e) {
			  // Assert
			  Mockito.verify(httpClientSpy, Mockito.never()).handleResponse(Matchers.any(), Matchers.any());
		  }
	}
	
	protected void sendRetryRequest_retryThrowsException_maxRetriesDone(SLHttpClient httpClient) {
		// Spying on the anonymous RequestRetry keeps its behaviour while letting Mockito count
		// execute calls.
		RequestRetry<String> retriableRequest = Mockito.spy(mockRetriableRequestWithException());
		
		try {
		  // Act
		  httpClient.sendRequestRetry(createFakeNoDataRequest(), retriableRequest);
		} catch (HttpExceptions.SLHttpException e) {
	       // Assert		   
		   Mockito.verify(retriableRequest, Mockito.times(SLHttpConfiguration.getMaxAttempts())).execute(Matchers.any());
		}
	}

	protected void sendRetryRequest_outOfMemoryError_oneRetryDone(SLHttpClient httpClient) {
		RequestRetry<String> retriableRequest = Mockito.spy(mockRetriableRequestWithOutOfMemory());
		
		// Only SLHttpException is caught, so an OutOfMemoryError that sendRequestRetry lets
		// through leaves this helper before the verify.
		try {
		  // Act
		  httpClient.sendRequestRetry(createFakeNoDataRequest(), retriableRequest);
		} catch (HttpExceptions.SLHttpException e) {
	       // Assert		   
		   Mockito.verify(retriableRequest).execute(Matchers.any());
		}
	}

	/**
	 * There is no catch: the status code arrives as a returned result, and if sendRequestRetry
	 * throws, the helper throws before verifying. Plain verify expects exactly one execute call.
	 */
	protected void sendRetryRequest_nonRecoverableErrorCode_oneRetryDone(SLHttpClient httpClient, int httpCode) {
		RequestRetry<String> retriableRequest = Mockito.spy(mockRetriableRequestWithCode(httpCode));
		
		// Act
		httpClient.sendRequestRetry(createFakeNoDataRequest(), retriableRequest);
		
	    // Assert
		Mockito.verify(retriableRequest).execute(Matchers.any());
	}
	
	protected void sendRetryRequest_recoverableErrorCode_maxRetriesDone(SLHttpClient httpClient, int httpCode) {
		RequestRetry<String> retriableRequest = Mockito.spy(mockRetriableRequestWithCode(httpCode));
		
		// Act
		httpClient.sendRequestRetry(createFakeNoDataRequest(), retriableRequest);
		
	    // Assert
		Mockito.verify(retriableRequest, Mockito.times(SLHttpConfiguration.getMaxAttempts())).execute(Matchers.any());
	}
	
	/**
	 * execute always throws here, and with no catch the verify is reached only when
	 * sendRequestRetry returns instead of rethrowing.
	 */
	protected void sendRetryRequest_customNotRecoverableError_oneRetryDone(SLHttpClient httpClient) {
		RequestRetry<String> retriableRequest = Mockito.spy(mockRetriableRequestWithNotRecoverableError());
		
		// Act
		httpClient.sendRequestRetry(createFakeNoDataRequest(), retriableRequest);
		
	    // Assert
		Mockito.verify(retriableRequest).execute(Matchers.any());
	}
	
	/**
	 * Creates a fake request that contains data
	 */
	protected SLHttpRequest<String> createFakeDataRequest() {
		// Create the test request
		SLHttpRequest<String> request = new SLHttpRequest<String>(TEST_TAG, FAKE_URL, REQUEST_DATA, String.class);
		return request;
	}
	
	/**
	 * Creates fake request that does not contain any data
	 */
	protected SLHttpRequest<String> createFakeNoDataRequest() {
		// Create the test request
		SLHttpRequest<String> request = new SLHttpRequest<String>(TEST_TAG, FAKE_URL, null, String.class);
		return request;
	}
	
	/**
	 * Creates a fake request sender
	 */
	protected RequestRetry<String> mockRetriableRequestWithCode(int statusCode) {
		
		RequestRetry<String> fakeRetriableRequest = new RequestRetry<String>() {
			
			@Override
			public SLHttpResult<String> execute(SLHttpRequest<String> request) {
				// A new result holding the captured status code is built on every call.
				return new SLHttpResult<String>(statusCode);
			}
		};

		return fakeRetriableRequest;
	}
	
	/**
	 * Creates a fake request sender that throws an exception
	 */
	protected RequestRetry<String> mockRetriableRequestWithException() {
		
		RequestRetry<String> fakeRetriableRequest = new RequestRetry<String>() {
			
			@Override
			public SLHttpResult<String> execute(SLHttpRequest<String> request) {
				// Every call throws the same shared instance field rather than a new exception.
				throw FAKE_SL_EXCEPTION;
			}
		};

		return fakeRetriableRequest;
	}
	
	/**
	 * Creates a fake request sender that throws an out of memory error
	 */
	protected RequestRetry<String> mockRetriableRequestWithOutOfMemory() {
		
		RequestRetry<String> fakeRetriableRequest = new RequestRetry<String>() {
			
			@Override
			public SLHttpResult<String> execute(SLHttpRequest<String> request) {
				// OutOfMemoryError is an Error, not an Exception, so handlers that catch Exception
				// do not stop it.
				throw new OutOfMemoryError(FAKE_EXCEPTION_MSG);
			}
		};

		return fakeRetriableRequest;
	}
	
	/**
	 * Creates retry request whose errors are all non-recoverable
	 */
	protected RequestRetry<String> mockRetriableRequestWithNotRecoverableError() {
		
		RequestRetry<String> fakeRetriableRequest = new RequestRetry<String>() {
			
			@Override
			public SLHttpResult<String> execute(SLHttpRequest<String> request) {
				throw FAKE_SL_EXCEPTION;
			}
			
			// Replaces the inherited check so that every status code counts as non-recoverable.
			@Override
			public boolean isRecoverableError(int httpCode) {
				return false;
			}
		};

		return fakeRetriableRequest;
	}
	
}
