/*
 * Declares hooks that report a test's start and end, keyed by test name and execution id, each
 * with extra metadata.
 */
package io.velradex.onpremise.agents.otel;

import java.util.Map;

public interface IOtelTestHandler {
    String pushTestStartEvent(String testName, String executionId, String testMetaData, Map<String, Object> extraMetadata);

    void pushTestEndEvent(String testName, String executionId, String testResult, long duration, Map<String, Object> extraMetadata);
}
