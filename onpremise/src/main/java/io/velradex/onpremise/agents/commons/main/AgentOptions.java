package io.velradex.onpremise.agents.commons.main;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent arguments given after '=' in -javaagent, as "key=value" entries separated by commas,
 * e.g. "sl.token=abc,sl.appName=shop". An entry without '=' is skipped.
 */
public class AgentOptions {
    private static final String FILE_STORAGE = "sl.fileStorage";

    private final Map<String, Object> parsedAgentArgs = new LinkedHashMap<>();

    public AgentOptions(String agentArgs) {
        if (agentArgs == null) {
            return;
        }
        for (String entry : agentArgs.split(",")) {
            int separator = entry.indexOf('=');
            if (separator > 0) {
                parsedAgentArgs.put(entry.substring(0, separator).trim(), entry.substring(separator + 1).trim());
            }
        }
    }

    public Map<String, Object> getParsedAgentArgs() {
        return parsedAgentArgs;
    }

    public String getFileStorage() {
        return (String) parsedAgentArgs.get(FILE_STORAGE);
    }
}
