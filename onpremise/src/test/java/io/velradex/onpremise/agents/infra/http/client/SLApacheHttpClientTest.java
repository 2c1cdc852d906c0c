/*
 * Unit tests for SLApacheHttpClient, a wrapper that sends agent requests through an Apache
 * HttpClient 5 classic client. Most tests swap the wrapped CloseableHttpClient for a Mockito mock
 * through setHttpClient, so responses and failures are scripted rather than coming from the
 * network. Some wrap the client in a Mockito spy to count calls to its own sendHttpRequest
 * overloads, downloadFileRequest and restartInternalClient, which shows that the public send
 * methods funnel into sendHttpRequest and when a request is sent again. The tests cover error
 * codes and thrown exceptions turning into SLHttpException, retry counts per kind of error, a
 * single resend after a Bouncy Castle or SSL broken-pipe failure, and the sl-metadata JSON header
 * added before execution.
 */
package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import io.velradex.onpremise.agents.infra.env.AgentId;
import io.velradex.onpremise.agents.infra.http.api.AgentIdentificationDataHolder;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;

import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Fake requests, the fake exceptions and the shared retry scenarios called below without a
 * qualifier are inherited from SLHttpClientTestBase.
 */
public class SLApacheHttpClientTest extends SLHttpClientTestBase {

    /**
     * Fixed token for the clients built by the tests and helpers below; no assertion depends on
     * its value.
     */
    private static final String TOKEN = "token";

    //======================================== Test Cases ===============================================


    @Test
    public void createInstanceWithTokenAndNullProxy_instanceIsCreated()
    {
        // given
        final String realUserToken = "YOUR_AGENT_TOKEN";

        // When
        SLApacheHttpClient realClient = new SLApacheHttpClient(realUserToken, null);

        // Then
        Assert.assertNotNull(realClient);
    }


    @Test
    public void sendRetryRequest_sendHttpRequestIsCalled()
    {
        // Given
        SLApacheHttpClient httpClient = Mockito.spy(new SLApacheHttpClient(TOKEN, null));
        // The spy keeps the real behaviour, and its internal client is replaced by a mock
        // answering 200, so the call completes and the spy can then be checked for the
        // four-argument sendHttpRequest call that the POST retry path reaches.
        httpClient.setHttpClient(SLHttpClientMockUtils.mockClosebaleHttpClientWithResponse(200));

        // When
        httpClient.sendPostRetry(createFakeDataRequest());

        // Then
        Mockito.verify(httpClient).sendHttpRequest(Matchers.any(), Matchers.any(HttpUriRequestBase.class), Matchers.any(AuthorizationMode.class), Matchers.anyString());

    }


    /**
     * Tests at this line and the next three use status 400 for POST, GET, DELETE and DELETE with a
     * body; each expects the bad code to surface as SLHttpException rather than being returned.
     */
    @Test(expectedExceptions = HttpExceptions.SLHttpException.class)
    public void sendPostRequest_httpCodeNotOk_throwsSLHttpException()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient(SLHttpClientMockUtils.mockClosebaleHttpClientWithResponse(400));

        // When
        httpClient.sendPostRequest(createFakeDataRequest());
    }


    @Test(expectedExceptions = HttpExceptions.SLHttpException.class)
    public void sendGetRequest_httpCodeNotOk_throwsSLHttpException()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient(SLHttpClientMockUtils.mockClosebaleHttpClientWithResponse(400));

        // When
        httpClient.sendGetRequest(createFakeNoDataRequest());
    }


    @Test(expectedExceptions = HttpExceptions.SLHttpException.class)
    public void sendDeleteRequest_httpCodeNotOk_throwsSLHttpException()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient(SLHttpClientMockUtils.mockClosebaleHttpClientWithResponse(400));

        // When
        httpClient.sendDeleteRequest(createFakeNoDataRequest());
    }


    @Test(expectedExceptions = HttpExceptions.SLHttpException.class)
    public void sendDeleteWithBodyRequest_httpCodeNotOk_throwsSLHttpException()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient(SLHttpClientMockUtils.mockClosebaleHttpClientWithResponse(400));

        // When
        httpClient.sendDeleteRequest(createFakeDataRequest());
    }


    /**
     * This test expects the 404-specific exception type, so it fails if the client turns that
     * failure into a different exception type.
     */
    @Test(expectedExceptions = HttpExceptions.SLHttp404NotFoundException.class)
    public void sendRequest_httpClientThrows404Exception_exceptionPropagated()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient(SLHttpClientMockUtils.mockCloseableHttpClientWithException(FAKE_SL_404_EXCEPTION));

        // When
        httpClient.sendGetRequest(createFakeNoDataRequest());
    }


    /**
     * Any other exception thrown by the wrapped client must reach the caller as SLHttpException.
     */
    @Test(expectedExceptions = HttpExceptions.SLHttpException.class)
    public void sendRequest_httpClientThrowsAnyException_throwsSLHttpException()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient(SLHttpClientMockUtils.mockCloseableHttpClientWithException(FAKE_SL_EXCEPTION));

        // When
        httpClient.sendGetRequest(createFakeNoDataRequest());
    }

    @Test
    public void sendRequest_httpClientThrowsAnyException_responseNotHandled()
    {
        // Given
        SLApacheHttpClient httpClient = Mockito.spy(createSLApacheHttpClient(null));
        // Passing null above makes the factory skip setHttpClient, so the throwing mock is set
        // directly on the spy; the assertions live in the inherited helper of the same name.
        httpClient.setHttpClient(SLHttpClientMockUtils.mockCloseableHttpClientWithException(FAKE_SL_EXCEPTION));

        // When
        sendRequest_httpClientThrowsAnyException_responseNotHandled(httpClient);
    }

    @Test
    public void sendDelete_withBody_bodyHandled()
    {
        // Given
        SLApacheHttpClient httpClient = Mockito.spy(createSLApacheHttpClient(SLHttpClientMockUtils.mockClosebaleHttpClientWithResponse(200)));

        // When
        httpClient.sendDeleteRequest(createFakeDataRequest());

        // Then
        ArgumentCaptor<String> argCaptor = ArgumentCaptor.forClass(String.class);
        // The three-argument overload receives the body already serialized, so the captor proves
        // that DELETE with a body converts its data to JSON; the expected value assumes the fake
        // data request carries the string "Fake request data".
        Mockito.verify(httpClient).sendHttpRequest(Matchers.any(), Matchers.any(HttpUriRequestBase.class), argCaptor.capture());

        Assert.assertEquals(argCaptor.getValue(), JsonObjectMapper.toJson("Fake request data"));
    }


    /**
     * The retriable request mock always throws, so once retrying ends the failure must come out as
     * SLHttpException.
     */
    @Test(expectedExceptions = HttpExceptions.SLHttpException.class)
    public void sendRetryRequest_retryThrowsException_throwsSLHttpException()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient(null);

        // When
        httpClient.sendRequestRetry(createFakeNoDataRequest(), mockRetriableRequestWithException());
    }


    /**
     * The retry tests from here on hand the client to inherited scenarios that count attempts.
     */
    @Test
    public void sendRetryRequest_retryThrowsException_maxRetriesDone()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient();

        // When
        sendRetryRequest_retryThrowsException_maxRetriesDone(httpClient);
    }


    /**
     * Status codes 405 and 401 are treated as non-recoverable and stop after one attempt, while
     * 400 below is retried up to the maximum.
     */
    @Test
    public void sendRetryRequest_nonRecoverableError405_oneRetryDone()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient();

        // When
        sendRetryRequest_nonRecoverableErrorCode_oneRetryDone(httpClient, 405);
    }


    @Test
    public void sendRetryRequest_nonRecoverableError401_oneRetryDone()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient();

        // When
        sendRetryRequest_nonRecoverableErrorCode_oneRetryDone(httpClient, 401);
    }


    @Test
    public void sendRetryRequest_recoverableError400_maxRetriesDone()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient();

        // When
        sendRetryRequest_recoverableErrorCode_maxRetriesDone(httpClient, 400);
    }


    /**
     * A custom non-recoverable error and an OutOfMemoryError are expected to end retrying after
     * the first attempt, like the non-recoverable status codes.
     */
    @Test
    public void sendRetryRequest_customNotRecoverableError_oneRetryDone()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient();

        // When
        sendRetryRequest_customNotRecoverableError_oneRetryDone(httpClient);
    }


    @Test
    public void sendRetryRequest_outOfMemoryError_oneRetryDone()
    {
        // Given
        SLApacheHttpClient httpClient = createSLApacheHttpClient();

        // When
        sendRetryRequest_outOfMemoryError_oneRetryDone(httpClient);
    }


    /**
     * The helper's mock throws the Bouncy Castle exception on the first execute and returns 200 on
     * the second, so exactly two sendHttpRequest calls show one transparent resend; nullable
     * matches the body argument even when it is null, which a GET may pass.
     */
    @Test
    public void sendRequest_bouncyCastleProviderException_requestIsResent() throws Exception {
        // Given
        SLApacheHttpClient httpClient = createHttpClientSpyForBouncyCastle();

        // When
        httpClient.sendGetRequest(createFakeNoDataRequest());

        // Then
        Mockito.verify(httpClient, Mockito.times(2)).sendHttpRequest(Matchers.any(), Matchers.any(HttpUriRequestBase.class), Matchers.any(AuthorizationMode.class), Matchers.nullable(String.class));
    }

    @Test
    public void sendRequest_bouncyCastleProviderExceptionOnEveryAttempt_errorAfterOneResend() {
        // Given
        SLApacheHttpClient httpClient = Mockito.spy(new SLApacheHttpClient(TOKEN, null));
        // Here every execute throws, so the client resends once, makes two calls in total, then
        // gives up with SLHttpException instead of looping.
        httpClient.setHttpClient(SLHttpClientMockUtils.mockCloseableHttpClientWithException(SLHttpClientMockUtils.mockBouncyCastleException()));

        // When
        Assert.assertThrows(HttpExceptions.SLHttpException.class, () -> httpClient.sendGetRequest(createFakeNoDataRequest()));

        // Then
        Mockito.verify(httpClient, Mockito.times(2)).sendHttpRequest(Matchers.any(), Matchers.any(HttpUriRequestBase.class), Matchers.any(AuthorizationMode.class), Matchers.nullable(String.class));
    }

    @Test
    public void downloadFileRequest_bouncyCastleProviderException_requestIsResent() throws Exception {
        // Given
        SLApacheHttpClient httpClient = createHttpClientSpyForBouncyCastle();

        // Empty path arguments are enough because execute is mocked; counting two
        // downloadFileRequest calls shows that the resend goes back through the public method
        // itself.
        try {
            // When
            httpClient.downloadFileRequest("", "", "");
        } catch (Exception e) {
            // Then
            Mockito.verify(httpClient, Mockito.times(2)).downloadFileRequest(Matchers.anyString(), Matchers.anyString(), Matchers.anyString());
        }
    }


    @Test
    public void sendRequest_sslBrokenPipeException_requestIsResent() throws Exception {
        // Given
        SLApacheHttpClient httpClient = createHttpClientForSslBrokenPipe();

        // When
        httpClient.sendGetRequest(createFakeNoDataRequest());

        // Then
        Mockito.verify(httpClient).restartInternalClient();
        // The first execute fails with the broken-pipe cause and the second returns 200, so this
        // checks that the client restarts its internal client once and then sends the request a
        // second time.
        Mockito.verify(httpClient, Mockito.times(2)).sendHttpRequest(Matchers.any(), Matchers.any(HttpUriRequestBase.class), Matchers.any(AuthorizationMode.class), Matchers.nullable(String.class));
    }

    //========================= Utility Methods ========================
    private SLApacheHttpClient createHttpClientSpyForBouncyCastle()
    {
        // The spy is needed so tests can count calls to the client's own methods after the
        // internal client is replaced.
        SLApacheHttpClient httpClient = Mockito.spy(new SLApacheHttpClient(TOKEN, null));
        CloseableHttpClient internalHttpClientMock = Mockito.mock(CloseableHttpClient.class);
        CloseableHttpResponse httpResponse = SLHttpClientMockUtils.mockCloseableHttpResponse(200);
        RuntimeException exception = SLHttpClientMockUtils.mockBouncyCastleException();
        try {
            // Consecutive stubbing: the first execute throws and every later one returns the 200
            // response. The try block is there only because the stubbed execute call declares a
            // checked exception.
            Mockito.when(internalHttpClientMock.execute(Matchers.any(HttpUriRequest.class))).thenThrow(exception).thenReturn(httpResponse);
        } catch (Exception e) {
        }
        httpClient.setHttpClient(internalHttpClientMock);
        return httpClient;
    }

    private SLApacheHttpClient createHttpClientForSslBrokenPipe()
    {
        SLApacheHttpClient httpClient = Mockito.spy(new SLApacheHttpClient(TOKEN, null));
        CloseableHttpClient internalHttpClientMock = Mockito.mock(CloseableHttpClient.class);
        CloseableHttpResponse httpResponse = SLHttpClientMockUtils.mockCloseableHttpResponse(200);
        // Same consecutive stubbing as the Bouncy Castle helper, but the first failure carries an
        // SSL broken-pipe cause, which makes the client go through restartInternalClient.
        RuntimeException exception = SLHttpClientMockUtils.mockSslBrokenPipeCause();
        try {
            Mockito.when(internalHttpClientMock.execute(Matchers.any(HttpUriRequest.class))).thenThrow(exception).thenReturn(httpResponse);
        } catch (Exception e) {
        }
        // The restart keeps the stubbed client, so the resend gets its 200.
        Mockito.doNothing().when(httpClient).restartInternalClient();
        httpClient.setHttpClient(internalHttpClientMock);
        return httpClient;
    }


    private SLApacheHttpClient createSLApacheHttpClient()
    {
        return createSLApacheHttpClient(null);
    }

    /**
     * A null argument keeps the internal client that the constructor set up; a non-null one
     * replaces it before the client is returned.
     */
    private SLApacheHttpClient createSLApacheHttpClient(CloseableHttpClient internalClient)
    {
        SLApacheHttpClient slClient = new SLApacheHttpClient(TOKEN, null);

        if (internalClient != null) {
            slClient.setHttpClient(internalClient);
        }

        return slClient;
    }

    @Test
    public void sendHttpRequest_slmetadataHeaderIsSetInRequestPassedToHttpClient() throws Exception {
        // given
        SLApacheHttpClient slApacheHttpClient = new SLApacheHttpClient(TOKEN, null);
        CloseableHttpClient httpClient = SLHttpClientMockUtils.mockClosebaleHttpClientWithResponse(200);
        slApacheHttpClient.setHttpClient(httpClient);

        HttpUriRequestBase httpUriRequestBase = createFakeHttpRequestWithoutSlmetadataHeader();

        // when
        ArgumentCaptor<HttpUriRequestBase> argCaptor = ArgumentCaptor.forClass(HttpUriRequestBase.class);
        // Called directly on a real client, not a spy, with a request built without the header, so
        // any sl-metadata header found on the captured request was added by sendHttpRequest.
        slApacheHttpClient.sendHttpRequest(createFakeDataRequest(), httpUriRequestBase, "Fake request data");

        // then
        Mockito.verify(httpClient).execute(argCaptor.capture());

        String slmetadata = argCaptor.getValue().getHeader("sl-metadata").getValue();
        Assert.assertNotNull(slmetadata);
    }

    @Test
    public void sendHttpRequest_slmetadataHeaderValueContainsDataFromAgentIdentificationDataHolder() throws Exception {
        // given
        String agentId = AgentId.getAgentId();

        String agentType = "AgentType";
        String agentVersion = "1.0.0";
        String bsId = "12345678";
        // The expected header below depends on the client reading these values back when it builds
        // sl-metadata; the agent id is read at run time instead of being fixed.
        AgentIdentificationDataHolder.setAgentData(agentType, agentVersion, bsId);

        SLApacheHttpClient slApacheHttpClient = new SLApacheHttpClient(TOKEN, null);
        CloseableHttpClient httpClient = SLHttpClientMockUtils.mockClosebaleHttpClientWithResponse(200);
        slApacheHttpClient.setHttpClient(httpClient);

        HttpUriRequestBase httpUriRequestBase = createFakeHttpRequestWithoutSlmetadataHeader();

        // when
        ArgumentCaptor<HttpUriRequestBase> argCaptor = ArgumentCaptor.forClass(HttpUriRequestBase.class);
        slApacheHttpClient.sendHttpRequest(createFakeDataRequest(), httpUriRequestBase, "Fake request data");

        // then
        Mockito.verify(httpClient).execute(argCaptor.capture());

        String slmetadataHeader = argCaptor.getValue().getHeader("sl-metadata").getValue();
        // The comparison is on the exact string, so field order (agentId, agentType, agentVersion,
        // buildSessionId, agentTechnology), the constant "java" technology value and the lack of
        // whitespace all matter.
        String expectedHeaderValue = "{\"agentId\":\"" + agentId + "\",\"agentType\":\"AgentType\",\"agentVersion\":\"1.0.0\",\"buildSessionId\":\"12345678\",\"agentTechnology\":\"java\"}";
        Assert.assertEquals(expectedHeaderValue, slmetadataHeader);
    }

    private static HttpUriRequestBase createFakeHttpRequestWithoutSlmetadataHeader() throws URISyntaxException {
        // A relative placeholder URI is enough because execute is mocked and the request never
        // leaves the test.
        return new HttpUriRequestBase("POST", new URI("fake-url"));
    }
}
