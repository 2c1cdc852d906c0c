/*
 * Sets sl.log.level, sl.log.toFile and sl.log.folder before the first logger is created, logs one
 * line, then reads sl-java-agent.log from the temporary folder. It expects the file to start with
 * the agent header and to contain the line.
 */
package io.velradex.onpremise.agents.infra.logging;

import org.testng.Assert;
import org.testng.annotations.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * sl.log.level with sl.log.toFile sends the agent's lines to sl.log.folder/sl-java-agent.log.
 */
@Test(groups = {"UnitTest"})
public class LogToFileTest {

    @Test
    public void levelAndToFileSet_lineLandsInLogFile() throws Exception {
        File folder = Files.createTempDirectory("sl-logs").toFile();
        System.setProperty("sl.log.level", "info");
        System.setProperty("sl.log.toFile", "true");
        System.setProperty("sl.log.folder", folder.getAbsolutePath());

        LogFactory.getLogger(LogToFileTest.class).info("line-to-file");

        // The file is read right after info(), so the test relies on the line being written before
        // info() returns.
        String content = new String(Files.readAllBytes(new File(folder, "sl-java-agent.log").toPath()), StandardCharsets.UTF_8);
        Assert.assertTrue(content.startsWith("SL-Logging for Agent"), content);
        Assert.assertTrue(content.contains("line-to-file"), content);
    }
}
