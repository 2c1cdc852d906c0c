/*
 * Reads and writes JVM system properties, with typed getters that fall back to a caller's default.
 */
package io.velradex.onpremise.agents.infra.configuration;

import io.velradex.onpremise.agents.infra.utils.StringUtils;

public final class SystemPropertiesHelper {

    private SystemPropertiesHelper() {
    }

    /**
     * Returns null when unset, with no default applied.
     */
    public static String getProperty(String name) {
        return System.getProperty(name);
    }

    /**
     * The default when the property is unset or empty.
     */
    public static String getStrProperty(String name, String defaultValue) {
        String value = System.getProperty(name);
        return StringUtils.isNullOrEmpty(value) ? defaultValue : value;
    }

    /**
     * The default when the property is unset, empty or not a number.
     */
    public static int getIntProperty(String name, int defaultValue) {
        String value = System.getProperty(name);
        if (StringUtils.isNullOrEmpty(value)) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are dropped, so " 42 " gives 42, while "4.2" or "0x10" falls back
            // to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setProperty(String name, Object value) {
        // String.valueOf turns a null value into the text "null" instead of clearing the property.
        System.setProperty(name, String.valueOf(value));
    }
}
