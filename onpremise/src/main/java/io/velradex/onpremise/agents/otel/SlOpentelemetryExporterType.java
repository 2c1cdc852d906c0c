/*
 * Lists the supported exporter kinds and parses configuration text into one.
 */
package io.velradex.onpremise.agents.otel;

import java.util.Locale;

public enum SlOpentelemetryExporterType {
    HTTP, GRPC, LOGGING, NONE;

    public static SlOpentelemetryExporterType get(String value) {
        // Null or empty input maps to NONE. Upper-casing with Locale.ROOT makes parsing
        // case-insensitive; unknown names make valueOf throw IllegalArgumentException.
        String strToUse = (value == null || value.length() == 0) ? NONE.name() : value;
        return SlOpentelemetryExporterType.valueOf(strToUse.toUpperCase(Locale.ROOT));
    }
}
