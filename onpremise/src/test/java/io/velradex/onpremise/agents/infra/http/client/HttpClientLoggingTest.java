/*
 * Checks that HttpClientLogging.configureLogsDebug switches HTTP debug logging on only when the
 * sl.httpDebugLog system property is set. It does this by verifying calls on a spied log manager.
 * The property is cleared before and after each test so that one test's setting cannot leak into
 * the next.
 */
package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.onpremise.agents.infra.logging.DefaultLogManager;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.logging.LogManager;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

@Test(groups = {"UnitTest"})
public class HttpClientLoggingTest {

    @BeforeMethod
    public void setMethod() {
        clearProperty();
    }

    @AfterMethod
    public void tearDownMethod() {
        clearProperty();
    }

    @Test
    public void configureLogsDebug_propertyNotSet_shouldDoNothing() {
        // Given
        LogManager logMgrSpy = prepareLogFactory();

        // When
        HttpClientLogging.configureLogsDebug();

        // Then
        verify(logMgrSpy, never()).httpLogsDebugOn(anyString());
    }

    @Test
    public void configureLogsDebug_propertySet_shouldSetDegugLevel() {
        // Given
        System.setProperty("sl.httpDebugLog", "io.velradex.dependencies.org.apache.http");
        // The spy is bound after the property is set. The check below matches anyString, so it
        // verifies only that httpLogsDebugOn was called, not the value passed.
        LogManager logMgrSpy = prepareLogFactory();

        // When
        HttpClientLogging.configureLogsDebug();

        // Then
        verify(logMgrSpy).httpLogsDebugOn(anyString());
    }

    private LogManager prepareLogFactory() {
        // The spy wraps a real DefaultLogManager so its methods still run. It is bound to
        // LogFactory so the call made by configureLogsDebug can be verified.
        LogManager logMgrSpy = spy(new DefaultLogManager());
        LogFactory.bindLogManager(logMgrSpy);
        return logMgrSpy;
    }

    private void clearProperty() {
        System.clearProperty("sl.httpDebugLog");
    }
}
