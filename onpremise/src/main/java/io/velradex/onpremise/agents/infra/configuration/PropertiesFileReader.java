/*
 * Copies a Java properties file into system properties. The file's path comes from a system
 * property, and only names with the sl. prefix that are not yet set are written, each one logged
 * to the console.
 */
package io.velradex.onpremise.agents.infra.configuration;

import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the sl.* settings of the properties file named by sl.propertiesFile. Settings already given
 * as system properties win, so reading the file again changes nothing.
 */
public final class PropertiesFileReader {

    public static final String PROPERTIES_FILE_PROPERTY = "sl.propertiesFile";

    private static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();

    private PropertiesFileReader() {
    }

    public static void tryReadPropertiesFile() {
        String file = System.getProperty(PROPERTIES_FILE_PROPERTY);
        // When no file is named, nothing is read or logged.
        if (StringUtils.isNullOrEmpty(file)) {
            return;
        }

        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (Exception e) {
            CONSOLE_LOG.error("Could not read properties file '{}': {}", file, e.toString());
            return;
        }

        for (String name : properties.stringPropertyNames()) {
            // A file holding sl.appName=shop and foo=1 sets only sl.appName, and only when it is
            // still unset.
            if (SLPropertiesFilter.isSlProperty(name) && System.getProperty(name) == null) {
                System.setProperty(name, properties.getProperty(name));
                CONSOLE_LOG.info("The systemProperty '{}' was set from properties file '{}'", name, file);
            }
        }
    }
}
