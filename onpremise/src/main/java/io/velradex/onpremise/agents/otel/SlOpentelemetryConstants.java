/*
 * Names the standard OpenTelemetry trace and metrics exporter settings, each as a system property
 * and as an environment variable.
 */
package io.velradex.onpremise.agents.otel;

public class SlOpentelemetryConstants {
    public static final String OTEL_TRACES_EXPORTER_SYS_PROP = "otel.traces.exporter";
    public static final String OTEL_TRACES_EXPORTER_ENV_VAR = "OTEL_TRACES_EXPORTER";
    public static final String OTEL_METRICS_EXPORTER_SYS_PROP = "otel.metrics.exporter";
    public static final String OTEL_METRICS_EXPORTER_ENV_VAR = "OTEL_METRICS_EXPORTER";
}
