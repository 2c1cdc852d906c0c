package io.velradex.onpremise.agents.commons.defaultfiles;

import io.velradex.onpremise.agents.infra.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the token and build session id files: the file a property names, else the default file
 * beside the web application.
 */
public class DefaultFileResolver {
    public static final String DEFAULT_TOKEN_FILE = "sltoken.txt";
    public static final String DEFAULT_BUILD_SESSION_ID_FILE = "buildSessionId.txt";

    public String resolveTokenFileLocation(WebAppSettings webAppSettings) {
        return resolve(System.getProperty("sl.tokenFile"), DEFAULT_TOKEN_FILE, webAppSettings);
    }

    public String resolveBsIdFileLocation(WebAppSettings webAppSettings) {
        return resolve(System.getProperty("sl.buildSessionIdFile"), DEFAULT_BUILD_SESSION_ID_FILE, webAppSettings);
    }

    /**
     * The named file wins; else the first web-app folder that holds the default file; else null.
     */
    private String resolve(String namedFile, String defaultFileName, WebAppSettings webAppSettings) {
        if (StringUtils.isNotEmpty(namedFile)) {
            return namedFile;
        }
        List<String> folders = new ArrayList<>(webAppSettings.getLocations());
        if (StringUtils.isNotEmpty(webAppSettings.getWebappLocationPropValue())) {
            folders.add(webAppSettings.getWebappLocationPropValue());
        }
        for (String folder : folders) {
            File defaultFile = new File(folder, defaultFileName);
            if (defaultFile.isFile()) {
                return defaultFile.getAbsolutePath();
            }
        }
        return null;
    }
}
