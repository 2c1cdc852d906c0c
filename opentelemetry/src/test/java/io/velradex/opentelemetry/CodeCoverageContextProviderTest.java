/*
 * Checks that CodeCoverageContextProvider gives null under an empty context and gives the test
 * name and execution id that pushTestStartEvent put in the baggage. A handler from
 * OtelTestHandlerTest.handlerWith opens and closes the test, so the provider reads the same
 * baggage the handler sets.
 */
package io.velradex.opentelemetry;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.velradex.onpremise.agents.java.footprints.codecoveragev2.api.CodeCoverageContext;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

public class CodeCoverageContextProviderTest {

    @Test
    public void givesTheCurrentTestAndNullWithoutOne() {
        CodeCoverageContextProvider provider = new CodeCoverageContextProvider();
        OtelTestHandler handler = OtelTestHandlerTest.handlerWith(InMemorySpanExporter.create());
        // The root context carries no baggage, so the provider finds no test name and must return
        // null.
        try (Scope noTest = Context.root().makeCurrent()) {
            assertNull(provider.getCodeCoverageContext());
        }

        handler.pushTestStartEvent("loginTest", "exec-1", "testng", null);
        // Read after the start event and before the end event, while the test is still open.
        CodeCoverageContext inside = provider.getCodeCoverageContext();
        handler.pushTestEndEvent("loginTest", "exec-1", "passed", 12L, null);

        // TestNG compares with equals, so this relies on CodeCoverageContext comparing by its name
        // and execution id.
        assertEquals(inside, new CodeCoverageContext("loginTest", "exec-1"));
    }
}
