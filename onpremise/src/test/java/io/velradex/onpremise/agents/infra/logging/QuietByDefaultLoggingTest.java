/*
 * Redirects System.out and logs through the agent logger and the console logger with no sl.log
 * settings. The test expects neither the agent logger's error line nor the console's info line in
 * the output, but the console status line, which follows a closing bracket.
 */
package io.velradex.onpremise.agents.infra.logging;

import org.testng.Assert;
import org.testng.annotations.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Without sl.log settings only status lines (and warnings/errors of the console logger) print.
 */
@Test(groups = {"UnitTest"})
public class QuietByDefaultLoggingTest {

    @Test
    public void noLogSettings_onlyStatusPrints() {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on so every line reaches the buffer, and finally restores the real stream
        // even if logging throws.
        System.setOut(new PrintStream(captured, true));
        try {
            LogFactory.getLogger(QuietByDefaultLoggingTest.class).error("agent-line");
            ConsoleLogger console = LogFactory.createConsoleLogger();
            console.info("console-info-line");
            console.status("status-line");
        } finally {
            System.setOut(original);
        }

        String output = captured.toString();
        Assert.assertFalse(output.contains("agent-line"), output);
        Assert.assertFalse(output.contains("console-info-line"), output);
        // The "] " before the text shows the status line is printed after a bracketed prefix.
        Assert.assertTrue(output.contains("] status-line"), output);
    }
}
