package io.velradex.onpremise.agents.infra.logging;

/**
 * From the most to the least severe; OFF shows nothing.
 */
public enum Level {
    OFF, ERROR, WARN, INFO, DEBUG, TRACE;

    public String getName() {
        return name();
    }

    /**
     * Case-insensitive; null for null or an unknown name.
     */
    public static Level get(String name) {
        if (name == null) {
            return null;
        }
        for (Level level : values()) {
            if (level.name().equalsIgnoreCase(name)) {
                return level;
            }
        }
        return null;
    }
}
