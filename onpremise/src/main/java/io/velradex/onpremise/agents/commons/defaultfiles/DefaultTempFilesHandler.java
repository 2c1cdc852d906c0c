package io.velradex.onpremise.agents.commons.defaultfiles;

import java.util.UUID;

/**
 * Names the temp files of one agent instance apart from those of other JVMs. The bootstrapper sets
 * a new value on each start; each class-loader copy of this class starts with a value of its own.
 */
public class DefaultTempFilesHandler {
    public static String agentInstanceUniqueFileIndicator = UUID.randomUUID().toString();
}
