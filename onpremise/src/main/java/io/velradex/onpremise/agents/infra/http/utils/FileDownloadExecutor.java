package io.velradex.onpremise.agents.infra.http.utils;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.io.File;

/**
 * Downloads a file through a FileReader. Failures do not throw: they are logged and the result
 * carries them (status code 0 and a message when no answer came).
 */
public class FileDownloadExecutor {

    private static final Logger LOG = LogFactory.getLogger(FileDownloadExecutor.class);

    /**
     * Does the HTTP part of a download.
     */
    public interface FileReader {
        /**
         * Sends GET fromUrl and, when the code is 2xx, writes the body to toFile.
         *
         * @return the status code
         */
        int read(String fromUrl, File toFile) throws Exception;
    }

    /**
     * @param toFolder the folder toFileName is in; null: toFileName as given
     */
    public static SLHttpResult.SLHttpResultVoid execute(String fromUrl, String toFileName, String toFolder, FileReader reader) {
        SLHttpResult.SLHttpResultVoid result = new SLHttpResult.SLHttpResultVoid();
        File toFile = toFolder == null ? new File(toFileName) : new File(toFolder, toFileName);
        try {
            result.setStatusCode(reader.read(fromUrl, toFile));
            if (!result.isStatusCodeOk()) {
                result.setStatusMessage("Download returned status code " + result.getStatusCode());
                LOG.error("Download of '{}' returned status code {}", fromUrl, result.getStatusCode());
            }
        } catch (Exception e) {
            result.setStatusMessage(e.toString());
            LOG.error("Download of '{}' to '{}' failed", fromUrl, toFile, e);
        }
        return result;
    }
}
