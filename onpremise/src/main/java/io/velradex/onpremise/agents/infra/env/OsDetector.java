/*
 * Detects Windows from os.name, ignoring case; an unset os.name counts as not Windows.
 */
package io.velradex.onpremise.agents.infra.env;

public final class OsDetector {

    private OsDetector() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
