package io.velradex.onpremise.agents.commons;

import io.velradex.onpremise.agents.commons.defaultfiles.DefaultTempFilesHandler;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;

/**
 * Extracts the jars embedded at the root of the -javaagent jar into the file storage (the temp
 * folder when none is given). The embedded jars are read through the system class loader, where
 * the -javaagent jar is: a class on the bootstrap path would not see them.
 */
public class EmbeddedJarUtils {

    public static JarFile loadEmbeddedJar(String jarNameWithoutExtension, String fileStorage) throws IOException {
        return new JarFile(loadEmbeddedJarFile(jarNameWithoutExtension, fileStorage));
    }

    /**
     * One file per jar and agent instance: a second call for the same jar returns the file the
     * first one extracted.
     */
    public static File loadEmbeddedJarFile(String jarNameWithoutExtension, String fileStorage) throws IOException {
        String folder = StringUtils.isNotEmpty(fileStorage) ? fileStorage : System.getProperty("java.io.tmpdir");
        File jarFile = new File(folder, jarNameWithoutExtension + "-" + DefaultTempFilesHandler.agentInstanceUniqueFileIndicator + ".jar");
        if (jarFile.exists()) {
            return jarFile;
        }
        try (InputStream in = ClassLoader.getSystemResourceAsStream(jarNameWithoutExtension + ".jar")) {
            if (in == null) {
                throw new FileNotFoundException("embedded jar '" + jarNameWithoutExtension + ".jar' was not found");
            }
            jarFile.getParentFile().mkdirs();
            Files.copy(in, jarFile.toPath());
        }
        jarFile.deleteOnExit();
        return jarFile;
    }
}
