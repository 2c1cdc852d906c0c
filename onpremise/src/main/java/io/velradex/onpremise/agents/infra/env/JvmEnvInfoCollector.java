package io.velradex.onpremise.agents.infra.env;

public final class JvmEnvInfoCollector {

    private JvmEnvInfoCollector() {
    }

    /**
     * Java 8 and older report versions like "1.8"; Java 9 and later "9", "11", ...
     */
    public static boolean isPreJava9() {
        return System.getProperty("java.specification.version", "").startsWith("1.");
    }
}
