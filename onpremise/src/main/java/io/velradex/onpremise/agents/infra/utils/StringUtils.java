package io.velradex.onpremise.agents.infra.utils;

public final class StringUtils {

    private static final String SINGLE_QUOTE = "'";

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    /**
     * 'app' becomes app; a value not wrapped in single quotes (or null) is returned unchanged.
     */
    public static String removeWrappingSingleQuotes(String value) {
        if (value != null && value.length() >= 2 && value.startsWith(SINGLE_QUOTE) && value.endsWith(SINGLE_QUOTE)) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
