/*
 * Creates instances of classes that live in the OpenTelemetry Java agent's extensions class loader
 * and casts them to an interface visible here. The generic method resolves the class by name,
 * creates an instance with its no-argument constructor, and returns null after a warning on any
 * failure. getCodeCoverageContextProvider applies it to one fixed class name.
 */
package io.velradex.onpremise.agents.otel;

import io.opentelemetry.javaagent.bootstrap.AgentInitializer;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

public class OtelClassLoaderUtils {


    private static final Logger LOG = LogFactory.getLogger(OtelClassLoaderUtils.class);
    public static final String CODE_COVERAGE_CONTEXT_PROVIDER_FQN = "io.velradex.opentelemetry.CodeCoverageContextProvider";

    public static <T> T getClassFromOpentelemetryExtensionClassLoader(Class<T> typeClass, String fqn) {
        T resultInstance;
        // Locks on the requested interface's Class object, so loads of the same type run one at a
        // time.
        synchronized (typeClass) {
            try {
                ClassLoader extensionsClassLoader = AgentInitializer.getExtensionsClassLoader();
                // Passing false skips static initialization here; it happens when newInstance
                // first runs.
                Class<?> resultClass = Class.forName(fqn, false, extensionsClassLoader);
                resultInstance = typeClass.cast(resultClass.newInstance());

            } catch (Throwable t) {
                LOG.warn("Issue with initialize class: {}", typeClass, t);
                resultInstance = null;
            }
        }
        return resultInstance;
    }

    public static ICodeCoverageContextProvider getCodeCoverageContextProvider() {
        return getClassFromOpentelemetryExtensionClassLoader(ICodeCoverageContextProvider.class, CODE_COVERAGE_CONTEXT_PROVIDER_FQN);
    }
}
