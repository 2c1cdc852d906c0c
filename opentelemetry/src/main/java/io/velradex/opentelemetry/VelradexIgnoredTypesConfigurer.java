/*
 * Registered through AutoService as an IgnoredTypesConfigurer, so the OpenTelemetry Java agent
 * loads it and leaves this code's own packages out of instrumentation.
 */
package io.velradex.opentelemetry;

import io.opentelemetry.javaagent.extension.ignore.IgnoredTypesBuilder;
import io.opentelemetry.javaagent.extension.ignore.IgnoredTypesConfigurer;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import com.google.auto.service.AutoService;

@AutoService(IgnoredTypesConfigurer.class)
public class VelradexIgnoredTypesConfigurer implements IgnoredTypesConfigurer {
    /**
     * The trailing dot keeps the prefix from matching packages whose names merely begin with
     * io.velradex.
     */
    public static final String VELRADEX_PACKAGE_PREFIX = "io.velradex.";

    @Override
    public void configure(IgnoredTypesBuilder builder, ConfigProperties config) {
        // Treated as a prefix, so nothing under io.velradex gets instrumented.
        builder.ignoreClass(VELRADEX_PACKAGE_PREFIX);
    }
}
