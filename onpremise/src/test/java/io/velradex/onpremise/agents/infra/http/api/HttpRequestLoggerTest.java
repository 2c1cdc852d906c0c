/*
 * Tests HttpRequestLogger.logHttpRequest, expecting no file when the sl.httpRequestsLogLocation
 * property is unset and a file when it is set. The returned path must contain "request-", must not
 * contain the URL's host, and its parent folder must not end in "+". runLogger records each
 * returned path. cleanup runs before and after every test: it clears the property, resets the
 * logger and deletes the recorded files, so one test's state cannot leak into the next.
 */
package io.velradex.onpremise.agents.infra.http.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = "UnitTest")
public class HttpRequestLoggerTest {
    private static final String FILE_ROOT = "src/test/resources/httpLogs";
    private static final String SMAPLE_URL = "https://gateway.dev.vendor.example/api/v3/agents/agent-events";
    private static final String FAKE_BODY = "{}";
    private List<String> filesToDelete = new ArrayList<>();

    @BeforeMethod
    public void beforeMethod(){
        // Cleaning up first as well keeps a property or file left behind by an earlier failed test
        // from skewing this test.
        cleanup();
    }

    @AfterMethod
    public void afterMethod(){
        cleanup();
    }
    @Test
    public void logHttpRequest_logLocationNotSet_fileNotCreated() {
        // The property was cleared in beforeMethod, so a null path is expected here.
        Assert.assertNull(runLogger("GET", SMAPLE_URL), "Request file should not be created");
    }

    @Test
    public void logHttpRequest_logLocationSet_fileCreated() {
        // Setup
        System.setProperty("sl.httpRequestsLogLocation", FILE_ROOT);

        // Run & Check
        testFileCreated("GET", SMAPLE_URL);
    }

    @Test
    public void logHttpRequest_validUrls_fileCreated() {
        // Setup
        System.setProperty("sl.httpRequestsLogLocation", FILE_ROOT);

        // Run & Check
        String[] urls = {"api/v3/agents/buildend/",
                "https://gateway.dev.vendor.example/api/v3/agents/agent-events",
                "v3/agents/buildend"};

        // A relative URL with a trailing slash, an absolute URL and a shorter relative URL each
        // must produce a file.
        for (String u : urls) {
            testFileCreated("POST", u);
        }
    }

    private void testFileCreated(String method, String url) {
        // Run
        String filePathName = runLogger(method, url);

        // Check
        Assert.assertNotNull(filePathName, "File name is 'null'");
        Assert.assertTrue(filePathName.contains("request-"));
        Assert.assertFalse(filePathName.contains("vendor.example"));

        // Check
        File file = new File(filePathName);
        Assert.assertTrue(file.exists(), String.format("File '%s' not exists", filePathName));
        Assert.assertFalse(file.getParent().endsWith("+"));
    }

    private String runLogger(String method, String url) {
        String fileName = HttpRequestLogger.logHttpRequest(method, url, FAKE_BODY);
        if (fileName != null) {
            filesToDelete.add(fileName);
        }
        return fileName;
    }

    private void cleanup() {
        System.clearProperty("sl.httpRequestsLogLocation");
        // Called after the property is cleared, so each test starts with the logger reset and no
        // log location set.
        HttpRequestLogger.initForTestsOnly();
        for (String f:filesToDelete){
            deleteRequestFiles(f);
        }
        // Emptying the list stops one test's paths from being deleted again by the next test.
        filesToDelete.clear();
    }

    /**
     * Deletes the file, then walks up through parent folders, deleting each empty one, until it
     * reaches a non-empty folder. Of that folder's direct children, only the request files that
     * the test wrote are then deleted.
     */
    private void deleteRequestFiles(String filePathName) {
        File file = new File(filePathName);
        if (file.exists() && file.isDirectory() && file.list().length > 0){
            for (File f:file.listFiles()){
                // Only exact path matches are removed, so other contents of the shared folder are
                // left untouched.
                if (filesToDelete.contains(f.getPath())) {
                    f.delete();
                }
            }
        }
        else {
            String fileFolder = file.getParent();
            file.delete();
            deleteRequestFiles(fileFolder);
        }
    }

}
