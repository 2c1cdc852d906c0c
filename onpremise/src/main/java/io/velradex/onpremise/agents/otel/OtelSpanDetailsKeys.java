/*
 * Names the map keys under which span details are stored: instrumentation scope info with its name
 * and version, span attributes, and span id. Interface fields are implicitly public, static and
 * final.
 */
package io.velradex.onpremise.agents.otel;

public interface OtelSpanDetailsKeys {
    static final String INSTRUMENTATION_SCOPE_INFO_KEY = "instrumentationScopeInfo";
    static final String INSTRUMENTATION_NAME_KEY = "name";
    static final String INSTRUMENTATION_VERSION_KEY = "version";
    static final String SPAN_ATTRIBUTES_KEY = "spanAttributes";
    static final String SPAN_ID = "spanId";
}
