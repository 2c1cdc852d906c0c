package io.velradex.onpremise.agents.infra.environment;

public final class DefaultEnvironmentInfo {

    private DefaultEnvironmentInfo() {
    }

    /**
     * The Implementation-Version of the jar this class was loaded from; null outside a jar.
     */
    public static String getAgentVersion() {
        return DefaultEnvironmentInfo.class.getPackage().getImplementationVersion();
    }
}
