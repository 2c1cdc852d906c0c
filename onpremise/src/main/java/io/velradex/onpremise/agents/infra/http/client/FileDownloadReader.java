/*
 * Does the HTTP part of FileDownloadExecutor's download: read builds an authorized GET through
 * HttpRequestConfigurator, and download sends it and streams a 2xx body into the target file. When
 * the first send fails with the BouncyCastle EC-parameter error that ExceptionMatchers recognizes,
 * SecurityProvidersOrganizer moves SunEC to the top and the same request is sent once more. The
 * provider order is put back whenever read ends.
 */
package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.dependencies.org.apache.hc.client5.http.classic.methods.HttpGet;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import io.velradex.dependencies.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import io.velradex.dependencies.org.apache.hc.core5.http.HttpEntity;
import io.velradex.onpremise.agents.infra.http.utils.FileDownloadExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a file with the client's HTTP client; sent once more with SunEC on top when the
 * BouncyCastle provider fails.
 */
public class FileDownloadReader implements FileDownloadExecutor.FileReader {

    private final CloseableHttpClient httpClient;
    private final HttpRequestConfigurator requestConfigurator;
    private final SecurityProvidersOrganizer securityProvidersOrganizer;

    public FileDownloadReader(CloseableHttpClient httpClient, HttpRequestConfigurator requestConfigurator,
                              SecurityProvidersOrganizer securityProvidersOrganizer) {
        this.httpClient = httpClient;
        this.requestConfigurator = requestConfigurator;
        this.securityProvidersOrganizer = securityProvidersOrganizer;
    }

    @Override
    public int read(String fromUrl, File toFile) throws IOException {
        HttpGet httpGet = new HttpGet(fromUrl);
        // Configured once, before the try, so a second send reuses this request with the same
        // headers.
        requestConfigurator.configureRequest(httpGet, AuthorizationMode.AUTHORIZED, null, false);
        try {
            return download(httpGet, toFile);
        } catch (IOException | RuntimeException e) {
            // Any other failure goes to the caller unchanged, with no second attempt.
            if (!ExceptionMatchers.isBouncyCastleProviderException(e)) {
                throw e;
            }
            securityProvidersOrganizer.moveSunECProviderOnTop();
            // If this second attempt fails too, its exception propagates; there is no third.
            return download(httpGet, toFile);
        } finally {
            // Also runs after success or a non-matching failure; restoreOriginalOrder does nothing
            // when SunEC was not moved.
            securityProvidersOrganizer.restoreOriginalOrder();
        }
    }

    /**
     * Writes the body to toFile when the code is 2xx; returns the code.
     */
    private int download(HttpGet httpGet, File toFile) throws IOException {
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            int code = response.getCode();
            HttpEntity entity = response.getEntity();
            // Other codes or a missing entity leave toFile untouched, and the code is still
            // returned for the caller to report.
            if (code >= 200 && code < 300 && entity != null) {
                try (InputStream in = entity.getContent()) {
                    Files.copy(in, toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return code;
        }
    }
}
