/*
 * Turns test start and end events into spans, one per test name. A start builds an SlSpan under
 * the root context, so each test begins its own trace. The SlSpan is kept in a concurrent map
 * keyed by test name until the matching end removes and closes it. The start call returns the
 * trace id of whichever span is current on the calling thread once the map entry exists.
 */
package io.velradex.opentelemetry;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.otel.IOtelTestHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OtelTestHandler implements IOtelTestHandler {
    private static final Logger LOGGER = LogFactory.getLogger(OtelTestHandler.class);

    public static final String SL_TEST_LISTENER_TRACER = "sl-test-listener";

    private final Map<String, SlSpan> spanMap = new ConcurrentHashMap<>();
    private final Tracer tracer;
    private Scope scope;

    public OtelTestHandler() {
        this.tracer = GlobalOpenTelemetry.getTracer(SL_TEST_LISTENER_TRACER);
    }

    /**
     * Uses the tracer the caller passes in instead of the one from the global OpenTelemetry
     * instance.
     */
    OtelTestHandler(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public String pushTestStartEvent(String testName, String executionId, String framework, Map<String, Object> attributes) {
        // A repeated start for the same name keeps the first entry in the map, and starts no
        // second span.
        spanMap.computeIfAbsent(testName, name -> {
            SlSpan slSpan = new SlSpan(executionId, testName, framework, "", attributes);
            slSpan.start(tracer, Context.root());
            return slSpan;
        });
        return Span.current().getSpanContext().getTraceId();
    }

    @Override
    public void pushTestEndEvent(String testName, String executionId, String result, long duration, Map<String, Object> attributes) {
        // The entry is removed before it is ended, so a second end for the same name finds nothing
        // and does nothing. An end with no matching start is ignored as well.
        SlSpan testSpan = spanMap.remove(testName);
        if (testSpan != null) {
            testSpan.end(result, attributes);
        }
    }

    int getSpanMapSize() {
        return spanMap.size();
    }
}
