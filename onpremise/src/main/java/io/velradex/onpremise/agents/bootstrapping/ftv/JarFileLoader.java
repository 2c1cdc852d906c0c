/*
 * Loads the embedded agent jar whose name is built from a base name plus this package's
 * implementation version, prefixed with "ci-" when CI properties are in use, from the given
 * storage location. Any failure while loading is logged at debug level and rethrown as
 * EmbeddedAgentNotFoundException.
 */
package io.velradex.onpremise.agents.bootstrapping.ftv;

import io.velradex.onpremise.agents.commons.EmbeddedJarUtils;
import io.velradex.onpremise.agents.infra.configuration.CIProps;
import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.util.jar.JarFile;

/**
 * Loads the embedded core agent jar matching this package version
 *
 */
public class JarFileLoader {
    private final String jarName;
    private final String fileStorage;

    JarFileLoader(String jarName, String fileStorage) {
        this.jarName = jarName;
        this.fileStorage = fileStorage;
    }

    private static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();

    JarFile fetchEmbeddedAgentJar() {
        // The version comes from the package manifest, so the same jar name always tracks the
        // running package's version.
        String packageVersion = getClass().getPackage().getImplementationVersion();

        try {
            return EmbeddedJarUtils.loadEmbeddedJar(embeddedJarName(packageVersion), fileStorage);
        }
        catch (Exception e) {
            CONSOLE_LOG.debug("Can't get embedded jar for version '{}'. Reason: {}", packageVersion, e.toString());
            // Every checked or unchecked loading error becomes one unchecked type, with the
            // original exception kept as the cause.
            throw new EmbeddedAgentNotFoundException(e);
        }
    }

    private String embeddedJarName(String packageVersion) {
        // For example, jarName "agent-" and version "1.2" give "agent-1.2", or "ci-agent-1.2"
        // under CI properties.
        String embeddedJarName = jarName + packageVersion;

        if(CIProps.useCIProperties()) {
            embeddedJarName = "ci-" + embeddedJarName;
        }

        CONSOLE_LOG.info("Using embedded jar '{}', version '{}'", embeddedJarName, packageVersion);
        return embeddedJarName;
    }
}
