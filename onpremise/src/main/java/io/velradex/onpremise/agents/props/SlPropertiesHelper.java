package io.velradex.onpremise.agents.props;

import io.velradex.onpremise.agents.infra.configuration.CIProps;
import io.velradex.onpremise.agents.infra.configuration.SLPropertiesFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands the resolved sl.* settings to the core agent, which is a second copy of the classes (bootstrap
 * class loader) and so reads them from system properties.
 */
public final class SlPropertiesHelper {

    private static volatile Map<String, String> resolved = Collections.emptyMap();

    private SlPropertiesHelper() {
    }

    /**
     * Collects the sl.* system properties. In the CI flavour a CI-named value (sl.ci.x) stands under
     * its plain name (sl.x) and wins over the plain value.
     */
    public static void resolve() {
        boolean useCI = CIProps.useCIProperties();
        Map<String, String> plainValues = new HashMap<>();
        Map<String, String> ciValues = new HashMap<>();

        for (String name : System.getProperties().stringPropertyNames()) {
            if (!SLPropertiesFilter.isSlProperty(name)) {
                continue;
            }
            if (useCI && name.startsWith(CIProps.CI_PREFIX)) {
                ciValues.put(SLPropertiesFilter.SL_PREFIX + name.substring(CIProps.CI_PREFIX.length()), System.getProperty(name));
            } else {
                plainValues.put(name, System.getProperty(name));
            }
        }
        plainValues.putAll(ciValues);
        resolved = plainValues;
    }

    /**
     * Writes what resolve() collected as system properties, under the plain names.
     */
    public static void updateSystemProperties() {
        for (Map.Entry<String, String> entry : resolved.entrySet()) {
            System.setProperty(entry.getKey(), entry.getValue());
        }
    }
}
