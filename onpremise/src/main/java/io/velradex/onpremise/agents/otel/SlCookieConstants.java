/*
 * Names the header or cookie keys that carry the current test name and execution id.
 */
package io.velradex.onpremise.agents.otel;

public class SlCookieConstants {
    public static final String X_SL_TEST_NAME = "x-sl-test-name";
    public static final String X_SL_EXECUTION_ID = "x-sl-execution-id";
}
