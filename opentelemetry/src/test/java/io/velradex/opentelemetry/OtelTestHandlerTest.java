/*
 * Drives OtelTestHandler through start and end events and inspects the spans it exports and the
 * baggage it makes current. The first test follows one test from start to end and checks the
 * span's trace id, name and attributes. The second test checks that a repeated start of an open
 * test reuses its span. Each test builds its own in-memory exporter, so spans from one test never
 * reach another.
 */
package io.velradex.opentelemetry;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import org.testng.annotations.Test;

import static io.opentelemetry.api.common.AttributeKey.stringKey;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class OtelTestHandlerTest {

    /**
     * SimpleSpanProcessor hands each span to the exporter as soon as it ends, so the span can be
     * read right after pushTestEndEvent. CodeCoverageContextProviderTest also builds its handler
     * here.
     */
    static OtelTestHandler handlerWith(InMemorySpanExporter exporter) {
        SdkTracerProvider provider = SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(exporter)).build();
        return new OtelTestHandler(provider.get("test"));
    }

    @Test
    public void startOpensTestSpanAndBaggageAndEndEndsItWithResult() {
        InMemorySpanExporter exporter = InMemorySpanExporter.create();
        OtelTestHandler handler = handlerWith(exporter);

        String traceId = handler.pushTestStartEvent("loginTest", "exec-1", "junit 4.13", null);
        assertEquals(Baggage.current().getEntryValue("x-sl-test-name"), "loginTest");
        assertEquals(Baggage.current().getEntryValue("x-sl-test-session-id"), "exec-1");
        // Nothing is exported yet because the test span stays open between the start and end
        // events.
        assertTrue(exporter.getFinishedSpanItems().isEmpty());

        handler.pushTestEndEvent("loginTest", "exec-1", "passed", 12L, null);

        SpanData span = exporter.getFinishedSpanItems().get(0);
        Attributes attributes = span.getAttributes();
        // The string that pushTestStartEvent returns must be the trace id of the span that the end
        // event finishes.
        assertEquals(span.getTraceId(), traceId);
        assertEquals(span.getName(), "loginTest");
        assertEquals(attributes.get(stringKey("sl.test.name")), "loginTest");
        assertEquals(attributes.get(stringKey("sl.test.execution_id")), "exec-1");
        // The framework given as "junit 4.13" must be recorded only by its major version, as
        // "4.x".
        assertEquals(attributes.get(stringKey("sl.test.framework.version")), "4.x");
        assertEquals(attributes.get(stringKey("sl.test.result")), "passed");
    }

    @Test
    public void repeatedStartOfAnOpenTestKeepsItsSpan() {
        InMemorySpanExporter exporter = InMemorySpanExporter.create();
        OtelTestHandler handler = handlerWith(exporter);

        String traceId = handler.pushTestStartEvent("paramTest", "exec-1", "junit 5.9", null);
        // A second start with the same name and execution id, before any end, must return the same
        // trace id and open no new span.
        assertEquals(handler.pushTestStartEvent("paramTest", "exec-1", "junit 5.9", null), traceId);
        handler.pushTestEndEvent("paramTest", "exec-1", "passed", 12L, null);

        assertEquals(exporter.getFinishedSpanItems().size(), 1);
        assertEquals(exporter.getFinishedSpanItems().get(0).getTraceId(), traceId);
        // After the end event the handler must keep no entry for this test, so finished tests
        // don't pile up in its map.
        assertEquals(handler.getSpanMapSize(), 0);
    }
}
