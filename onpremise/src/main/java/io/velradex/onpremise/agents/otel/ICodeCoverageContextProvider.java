/*
 * Supplies the current CodeCoverageContext; OtelClassLoaderUtils loads an implementation from the
 * OpenTelemetry extensions class loader.
 */
package io.velradex.onpremise.agents.otel;

import io.velradex.onpremise.agents.java.footprints.codecoveragev2.api.CodeCoverageContext;

public interface ICodeCoverageContextProvider {
    CodeCoverageContext getCodeCoverageContext();
}
