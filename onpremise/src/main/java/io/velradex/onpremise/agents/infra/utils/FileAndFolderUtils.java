/*
 * Resolves paths to absolute form and finds the file location this class was loaded from.
 */
package io.velradex.onpremise.agents.infra.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

public final class FileAndFolderUtils {

    private FileAndFolderUtils() {
    }

    public static String resolveAbsolutePath(String path) {
        if (path == null) {
            return null;
        }
        // A relative path such as "logs" is resolved against the working directory (user.dir).
        return new File(path).getAbsolutePath();
    }

    /**
     * The jar this class was loaded from; null when the class has no code source (bootstrap
     * class loader).
     */
    public static String getThisJarAbsolutePath() {
        CodeSource codeSource = FileAndFolderUtils.class.getProtectionDomain().getCodeSource();
        if (codeSource == null) {
            return null;
        }
        try {
            // Going through toURI decodes escapes like %20 in the location into a plain file path.
            return new File(codeSource.getLocation().toURI()).getAbsolutePath();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Invalid jar location: " + codeSource.getLocation(), e);
        }
    }
}
