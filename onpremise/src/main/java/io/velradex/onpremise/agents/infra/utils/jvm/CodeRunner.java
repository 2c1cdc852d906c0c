/*
 * Runs code that may throw any Throwable, Errors included, and drops the failure after a debug
 * line on the console logger.
 */
package io.velradex.onpremise.agents.infra.utils.jvm;

import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

public final class CodeRunner {

    private static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();

    private CodeRunner() {
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so callers can pass such lambdas
     * directly.
     */
    public interface CodeWithException {
        void run() throws Throwable;
    }

    /**
     * Runs the code; anything it throws is only reported at debug level.
     */
    public static void executeWithSilentException(CodeWithException code) {
        try {
            code.run();
        } catch (Throwable t) {
            CONSOLE_LOG.debug("Ignored error: {}", t.toString());
        }
    }
}
