/*
 * Puts a file named like an extracted core jar into a temporary sl.fileStorage folder. It then
 * checks that addCoreJarToClasspath, given a plain URLClassLoader, ends in a thrown
 * NoSuchMethodException rather than returning normally.
 */
package io.velradex.onpremise.agents.commons.main;

import io.velradex.onpremise.agents.commons.defaultfiles.DefaultTempFilesHandler;
import io.velradex.onpremise.agents.infra.environment.DefaultEnvironmentInfo;
import org.testng.Assert;
import org.testng.annotations.Test;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

public class PreMainHelperTest {

    @Test
    public void addCoreJarToClasspath_loaderTakesNoJar_failureIsThrown() throws Exception {
        File storage = Files.createTempDirectory("sl-storage").toFile();
        // Pointing sl.fileStorage at a fresh directory keeps the lookup from seeing jars left by
        // other runs.
        System.setProperty("sl.fileStorage", storage.getPath());
        // The core jar as an earlier extraction left it in the file storage.
        Assert.assertTrue(new File(storage, "core-" + DefaultEnvironmentInfo.getAgentVersion() + "-"
                + DefaultTempFilesHandler.agentInstanceUniqueFileIndicator + ".jar").createNewFile());

        // The loader is an empty URLClassLoader with no URLs.
        Assert.assertThrows(NoSuchMethodException.class, () ->
                PreMainHelper.addCoreJarToClasspath(new URLClassLoader(new URL[0]), PreMainHelperTest.class, "core-"));
    }
}
