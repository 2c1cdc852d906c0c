package io.velradex.onpremise.agents.infra.http.utils;

import io.velradex.onpremise.agents.infra.http.api.SLHttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies a response into an SLHttpResult.
 */
public class HttpRequestResponseMapper {

    /**
     * Reads the stream to its end and closes it; the body is its UTF-8 text. A null stream leaves
     * the body as it is.
     */
    public static void setResponseBody(SLHttpResult<?> result, InputStream content) throws IOException {
        if (content == null) {
            return;
        }
        try (InputStream in = content) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            result.setBody(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
