package io.velradex.onpremise.agents.infra.utils;

import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Appends System.out and System.err to the file named by sl.outputFile.
 */
public final class OutputRedirector {

    public static final String OUTPUT_FILE_PROPERTY = "sl.outputFile";

    private static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();

    private OutputRedirector() {
    }

    /**
     * Without sl.outputFile nothing changes. A file that cannot be opened leaves the output where it was.
     */
    public static void redirectIfNeeded() {
        String outputFile = System.getProperty(OUTPUT_FILE_PROPERTY);
        if (StringUtils.isNullOrEmpty(outputFile)) {
            return;
        }
        try {
            PrintStream out = new PrintStream(new FileOutputStream(outputFile, true), true);
            System.setOut(out);
            System.setErr(out);
        } catch (IOException e) {
            CONSOLE_LOG.warn("Could not redirect the output to '{}': {}", outputFile, e.toString());
        }
    }
}
