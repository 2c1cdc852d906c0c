/*
 * Resolves Tomcat locations from the catalina.base and catalina.home system properties. It builds
 * the conf/server.xml path under a root. It also expands placeholders for those properties in path
 * strings, using %name% on Windows and ${name} elsewhere, with the form chosen at call time from
 * the detected OS.
 */
package io.velradex.onpremise.agents.commons.defaultfiles.tomcat;

import io.velradex.onpremise.agents.infra.env.OsDetector;
import io.velradex.onpremise.agents.infra.utils.PathUtils;

/**
 * This class gather knowledge about tomcat's configuration being used.
 * 
 */
public final class TomcatConfiguration {
    public static final String CATALINA_BASE = "catalina.base";
    public static final String CATALINA_HOME = "catalina.home";
    public static final String DEFAULT_TOMCAT_WAR_LOCATION = "webapps";

    /* pattern used in windows */
    public static final String CATALINA_BASE_WIN = asWindowsPlaceholder(CATALINA_BASE);
    public static final String CATALINA_HOME_WIN = asWindowsPlaceholder(CATALINA_HOME);

    /* pattern used in linux */
    public static final String CATALINA_BASE_LINUX = asLinuxPlaceholder(CATALINA_BASE);
    public static final String CATALINA_HOME_LINUX = asLinuxPlaceholder(CATALINA_HOME);

    private static final String CONF = "conf";
    private static final String SERVER_XML = "server.xml";

    private TomcatConfiguration() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * An unset property yields an empty string, and a placeholder is then replaced by nothing.
     */
    public static String getCatalinaBase() {
        return System.getProperty(CATALINA_BASE, "");
    }

    public static String getCatalinaHome() {
        return System.getProperty(CATALINA_HOME, "");
    }

    public static String getServerXmlPath(String root) {
        return PathUtils.join(root, CONF, SERVER_XML);
    }

    private static String asWindowsPlaceholder(String propName) {
        // The doubled percent signs are format escapes, so catalina.base becomes %catalina.base%.
        return String.format("%%%s%%", propName);
    }

    public static String replaceCatalinaPlaceholder(String pathValue) {
        String replaced = pathValue;

        // The test is on the bare property name, so only one property is expanded per call, and
        // catalina.base wins over catalina.home when both appear.
        if (pathValue.contains(CATALINA_BASE)) {
            replaced = replacePropertyPlaceholderByOs(CATALINA_BASE_WIN, CATALINA_BASE_LINUX, getCatalinaBase(), pathValue);
        } else if (pathValue.contains(CATALINA_HOME)) {
            replaced = replacePropertyPlaceholderByOs(CATALINA_HOME_WIN, CATALINA_HOME_LINUX, getCatalinaHome(), pathValue);
        }

        return replaced;
    }

    private static String replacePropertyPlaceholderByOs(String windowPattern, String linuxPattern, String replacement, String origValue) {
        // Only the current OS's syntax is replaced. For example, on Linux with
        // catalina.base=/opt/tc, ${catalina.base}/webapps becomes /opt/tc/webapps, while a
        // %catalina.base% form is left untouched.
        if (OsDetector.isWindows()) {
            return origValue.replace(windowPattern, replacement);
        }
        return origValue.replace(linuxPattern, replacement);
    }

    private static String asLinuxPlaceholder(String propName) {
        return String.format("${%s}", propName);
    }
}
