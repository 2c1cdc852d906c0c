/*
 * Collects system property names. Two are standard OpenTelemetry Java agent properties, for
 * extension jars and propagators.
 */
package io.velradex.onpremise.agents.otel;

public class SlOpentelemetryProperties {
    public static final String OTEL_JAVAAGENT_EXTENSIONS_SYS_PROP = "otel.javaagent.extensions";
    public static final String OTEL_PROPAGATORS_SYS_PROP = "otel.propagators";

    /**
     * These sl.otel names match OtelConfiguration's fields one for one, plus a service name.
     */
    public static final String SL_OTEL_ENABLED = "sl.otel.enabled";
    public static final String SL_OTEL_LOAD_EMBEDDED_AGENT = "sl.otel.loadEmbeddedAgent";
    public static final String SL_OTEL_ENDPOINT = "sl.otel.endpoint";
    public static final String SL_OTEL_AUTH_KEY = "sl.otel.authKey";
    public static final String SL_OTEL_EXPORTER_TYPE = "sl.otel.exporterType";
    public static final String SL_OTEL_SERVICE_NAME = "sl.otel.service.name";
    public static final String SL_OTEL_LOG_CONTEXT_PROPAGATOR_ENABLED = "sl.otel.logContextPropagatorEnabled";

}
