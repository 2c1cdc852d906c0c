package io.velradex.onpremise.agents.infra.utils;

import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Resolves a setting given either directly or through a file holding it (e.g. sl.token / sl.tokenFile).
 */
public final class ArgumentFileReader {

    private static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();

    private ArgumentFileReader() {
    }

    /**
     * The value when not empty, else the trimmed content of the file when given and readable, else null.
     */
    public static String resolve(String value, String file) {
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        if (StringUtils.isNullOrEmpty(file) || !new File(file).isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            CONSOLE_LOG.warn("Could not read file '{}': {}", file, e.toString());
            return null;
        }
    }
}
