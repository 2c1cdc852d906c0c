/*
 * Unit tests build ProxyInfo objects from proxy configuration strings and check what the getters
 * return: host, port, user, password, protocol, the authorization flag, emptiness and the URL
 * string. The constants at the top are joined into the test inputs, and the arrays group inputs
 * that must parse alike. Small helpers wrap each getter in an assertEquals with a message.
 * assertPortValue also accepts -1, meaning any positive port. No state is shared between tests,
 * because each one builds its own ProxyInfo.
 */
package io.velradex.onpremise.agents.infra.http.api;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The tests pin how ProxyInfo parses proxy strings: protocol, optional user:password, host,
 * optional port, and a trailing slash.
 */
@Test(groups = "UnitTest")
public class ProxyInfoTest {
    private static final int PORT = 8080;
    /**
     * "AAA" is a bare host with no dots, so the tests that use it expect the parser to accept a
     * host name without a domain and return it unchanged.
     */
    private static final String URL = "AAA";
    private static final String USER = "username";
    private static final String PASSWORD = "password";
    private static final String HOST = "proxy-host.com";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTP_URL = HTTP_PREFIX + URL;
    /**
     * Gives "username:password@proxy-host.com" with no protocol and no port; the callers add
     * either one.
     */
    private static final String URL_WITH_USER_PASSWORD = USER + ":" + PASSWORD + "@" + HOST;

    /**
     * None of these entries has credentials. Some give a port and some do not, so the tests only
     * require a positive port.
     */
    private static final String[] VALID_VALUES_NOT_AUTHORIZED_HTTP = new String[]{
        HOST + ":" + PORT,
        HOST + ":" + PORT,
        HTTP_PREFIX + HOST + ":" + PORT,
        HTTP_PREFIX + HOST
    };

    /**
     * Both entries must keep the protocol "https", and the port must be positive even when none is
     * given, but the exact https default is not checked.
     */
    private static final String[] VALID_VALUES_NOT_AUTHORIZED_HTTPS = new String[]{
        "https://" + HOST + ":" + PORT,
        "https://" + HOST
    };

    /**
     * Neither entry has a protocol, and the test that uses them does not check the protocol; it
     * checks only that the credentials are split from the host.
     */
    private static final String[] VALID_VALUES_AUTHORIZED = new String[]{
            USER + ":" + PASSWORD + "@" + HOST + ":" + PORT,
            USER + ":" + PASSWORD + "@" + HOST,
    };

    /**
     * Each of these must make the constructor throw a RuntimeException.
     */
    private static final String[] INVALID_VALUES = new String[] {
            "http:/",
            "http://",
            "http:abc.com",
            "http"
    };

    /**
     * Parses "AAA:8080" with no protocol; the number after the colon must become the port.
     */
    @Test
    public void createProxyInfo_configValueNoProtocol_shouldContainHostAndPort(){
        // setup:
        String proxy = String.format("%s:%s", URL, PORT);

        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);

        // assert
        assertPortValue(proxyInfo, PORT);
        assertHostValue(proxyInfo, URL);
    }

    /**
     * A bare host with no colon must get the default port 80.
     */
    @Test
    public void createProxyInfo_configValueNoProtocolNoPort_shouldContainHostAndDefaultPort(){
        // setup:
        String proxy = URL;

        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);

        // assert
        assertPortValue(proxyInfo, 80);
        assertHostValue(proxyInfo, URL);
    }

    @Test
    public void createProxyInfo_configValueWithProtocol_shouldContainHostAndPort(){
        // setup:
        String proxy = String.format("%s:%s", HTTP_URL, PORT);

        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);
        // This only prints to standard output; no assertion depends on what toString returns.
        System.out.println(proxyInfo);

        // assert
        assertPortValue(proxyInfo, 8080);
        assertHostValue(proxyInfo, URL);
    }

    @Test
    public void createProxyInfo_configValueWithHttpProtocolNoPort_shouldContainHostAndDefaultPort(){
        // setup:
        String proxy = HTTP_URL;

        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);

        // assert
        assertPortValue(proxyInfo, 80);
        assertHostValue(proxyInfo, URL);
        // The protocol is expected without the "://" separator.
        assertProtocolValue(proxyInfo, "http");
    }

    @Test
    public void createProxyInfo_validNotAuthValuesHttp_validProxyInfoCreated() {
        // Each assertion throws on failure, so the loop stops at the first bad entry; the repeated
        // entry simply runs twice.
        for (String value:VALID_VALUES_NOT_AUTHORIZED_HTTP) {
            // run
            ProxyInfo proxyInfo = new ProxyInfo(value);

            // assert
            Assert.assertFalse(proxyInfo.isAuthorized(), "Not authorized proxyInfo is expected");

            // -1 tells assertPortValue to accept any positive port, because the array mixes
            // entries with and without a port.
            assertPortValue(proxyInfo, -1);
            assertHostValue(proxyInfo, HOST);
            // Without credentials the user and password must be empty strings; a null would fail
            // assertEquals against "".
            assertUserValue(proxyInfo, "");
            assertPasswordValue(proxyInfo, "");
            assertProtocolValue(proxyInfo, "http");
        }
    }

    @Test
    public void createProxyInfo_validNotAuthValuesHttps_validProxyInfoCreated() {
        for (String value:VALID_VALUES_NOT_AUTHORIZED_HTTPS) {
            // run
            ProxyInfo proxyInfo = new ProxyInfo(value);

            // assert
            Assert.assertFalse(proxyInfo.isAuthorized(), "Not authorized proxyInfo is expected");

            assertPortValue(proxyInfo, -1);
            assertHostValue(proxyInfo, HOST);
            assertUserValue(proxyInfo, "");
            assertPasswordValue(proxyInfo, "");
            // The protocol must be kept as "https", not reduced to "http".
            assertProtocolValue(proxyInfo, "https");
        }
    }

    @Test
    public void createProxyInfo_validAuthorizedValues_validProxyInfoCreated() {
        for (String value:VALID_VALUES_AUTHORIZED) {
            // run
            ProxyInfo proxyInfo = new ProxyInfo(value);

            // assert
            Assert.assertTrue(proxyInfo.isAuthorized(), "Authorized proxyInfo is expected");

            // The credentials must be split off, so the host is only "proxy-host.com".
            assertPortValue(proxyInfo, -1);
            assertHostValue(proxyInfo, HOST);
            assertUserValue(proxyInfo, USER);
            assertPasswordValue(proxyInfo, PASSWORD);
        }
    }

    /**
     * A bare "http" fails here while a bare "AAA" parses as a host, so the parser must tell a
     * protocol name with no host apart from an ordinary host name.
     */
    @Test
    public void createProxyInfo_invalidConfigValueFormat_shouldThrowRuntimeException(){
        for (String value:INVALID_VALUES) {
            try {
                // run
                new ProxyInfo(value);
                // Assert.fail throws an AssertionError, which is not a RuntimeException, so the
                // catch below does not swallow it.
                Assert.fail(String.format("RuntimeException is expected on invalid proxy value '%s', but is was not thrown",value));
            } catch (RuntimeException e) {
            }
        }
    }

    @Test
    public void createProxyInfoWithUserPasswordPort_validProxyInfoCreated() {
        // setup:
        String proxy = String.format("%s%s:%s", HTTP_PREFIX, URL_WITH_USER_PASSWORD, PORT);

        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);

        // assert
        assertPortValue(proxyInfo, PORT);
        assertHostValue(proxyInfo, HOST);
    }

    /**
     * With credentials and no port, the port again falls back to 80.
     */
    @Test
    public void createProxyInfoWithUserPasswordNoPort_validProxyInfoCreatedWithDefaultPort() {
        // setup:
        String proxy = HTTP_PREFIX + URL_WITH_USER_PASSWORD;

        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);

        // assert
        assertPortValue(proxyInfo, 80);
        assertHostValue(proxyInfo, HOST);
    }

    /**
     * Unlike INVALID_VALUES, an empty string throws nothing and gives an empty proxy.
     */
    @Test
    public void createProxyInfo_emptyConfigValue_shouldBeEmptyProxy() {
        // setup:
        String proxy = "";

        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);

        // assert
        Assert.assertTrue(proxyInfo.isEmpty(), "Empty proxy is expected, but not empty was created ");
    }

    /**
     * The spy records calls made on it, so verify with never() fails if toString on an empty proxy
     * reaches getUrlString.
     */
    @Test
    public void createEmptyProxyInfo_toStringDoesNotPrintUrlInfo() {
        // setup:
        ProxyInfo spyProxyInfo = Mockito.spy(new ProxyInfo(""));

        // run
        spyProxyInfo.toString();

        // assert:
        Mockito.verify(spyProxyInfo, Mockito.never()).getUrlString();
    }

    /**
     * A null value is handled like the empty string rather than throwing.
     */
    @Test
    public void createProxyInfo_nullConfigValue_shouldBeEmptyProxy() {
        // setup:
        String proxy = null;

        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);

        // assert
        Assert.assertTrue(proxyInfo.isEmpty(), "Empty proxy is expected, but not empty was created ");
    }
    
    private void assertHostValue(ProxyInfo proxyInfo, String expected) {
        Assert.assertEquals(proxyInfo.getHost(), expected, "Wrong host value: ");
    }

    private void assertPortValue(ProxyInfo proxyInfo, int expected) {
        // -1 is a sentinel, since no real port can be -1.
        if (expected == -1){
            // Any positive port passes here, so these checks cannot tell 80 from 8080.
            Assert.assertTrue(proxyInfo.getPort() > 0, "Positive port value is expected. ");
        }
        else {
            Assert.assertEquals(proxyInfo.getPort(), expected, "Wrong port value: ");
        }
    }

    private void assertUserValue(ProxyInfo proxyInfo, String expected) {
        Assert.assertEquals(proxyInfo.getUser(), expected, "Wrong user value: ");
    }

    private void assertPasswordValue(ProxyInfo proxyInfo, String expected) {
        Assert.assertEquals(proxyInfo.getPassword(), expected, "Wrong password value: ");
    }

    private void assertProtocolValue(ProxyInfo proxyInfo, String expected) {
        Assert.assertEquals(proxyInfo.getProtocol(), expected, "Wrong protocol value: ");
    }

    @Test
    public void createProxyInfo_configValueWithSlashInTheEnd_shouldContainValidPort(){
        // setup:
        String proxy = String.format("%s:%s/", HTTP_URL, PORT);
        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);
        // assert
        Assert.assertEquals(proxyInfo.getPort(), PORT);
    }

    @Test
    public void createProxyInfo_configValueWithSlashInTheEndWithoutPort_shouldContainValidURL(){
        // setup:
        String expected = String.format("%s:%s",HTTP_URL, 80);
        String proxy = String.format("%s/", HTTP_URL);
        // run
        ProxyInfo proxyInfo = new ProxyInfo(proxy);
        // assert
        Assert.assertEquals(proxyInfo.getUrlString(), expected);
    }

}
