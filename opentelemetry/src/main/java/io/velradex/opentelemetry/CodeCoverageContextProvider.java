package io.velradex.opentelemetry;

import io.opentelemetry.api.baggage.Baggage;
import io.velradex.onpremise.agents.java.footprints.codecoveragev2.api.CodeCoverageContext;
import io.velradex.onpremise.agents.otel.ICodeCoverageContextProvider;

/**
 * Reads the current test from the baggage that SlSpan makes current while a test runs.
 */
public class CodeCoverageContextProvider implements ICodeCoverageContextProvider {
    static final String TEST_NAME_BAGGAGE_KEY = "x-sl-test-name";
    static final String EXECUTION_ID_BAGGAGE_KEY = "x-sl-test-session-id";

    /**
     * The current test, or null when no test name is in the current baggage.
     */
    @Override
    public CodeCoverageContext getCodeCoverageContext() {
        Baggage baggage = Baggage.current();
        String testName = baggage.getEntryValue(TEST_NAME_BAGGAGE_KEY);
        if (testName == null) {
            return null;
        }
        return new CodeCoverageContext(testName, baggage.getEntryValue(EXECUTION_ID_BAGGAGE_KEY));
    }
}
