/*
 * Decides which property names belong to the agent: only non-null names starting with "sl.".
 */
package io.velradex.onpremise.agents.infra.configuration;

public final class SLPropertiesFilter {

    public static final String SL_PREFIX = "sl.";

    private SLPropertiesFilter() {
    }

    public static boolean isSlProperty(String name) {
        return name != null && name.startsWith(SL_PREFIX);
    }
}
