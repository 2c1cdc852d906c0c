/*
 * Finds the directories Tomcat deploys web applications from. The constructor reads catalina.base
 * once and points a ServerXmlParser at the server.xml under it. detect logs both catalina
 * properties and gathers the appBase directories from that file. On any exception it falls back to
 * the webapps folder under catalina.base.
 */
package io.velradex.onpremise.agents.commons.defaultfiles.tomcat;

import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.FileAndFolderUtils;
import io.velradex.onpremise.agents.infra.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class TomcatWebappPathDetector {
    private static ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();

    /**
     * detect returns this list itself rather than a copy and appends to it on each call, so
     * repeated detection accumulates entries.
     */
    private List<String> webappPathValues = new ArrayList<>();
    private ServerXmlParser serverXmlParser;
    private String catalinaBase;

    public TomcatWebappPathDetector() {
        catalinaBase = TomcatConfiguration.getCatalinaBase();
        serverXmlParser = new ServerXmlParser(catalinaBase);
    }

    public List<String> detect() {
        try {
            CONSOLE_LOG.info("{}={}, {}={}",
                    TomcatConfiguration.CATALINA_BASE, catalinaBase,
                    TomcatConfiguration.CATALINA_HOME, TomcatConfiguration.getCatalinaHome());
            webappPathValues.addAll(serverXmlParser.collectAppBaseValues());
            logDetectedValues();
        } catch (Exception e) {
            // Builds the fallback path; for example, catalina.base /opt/tc gives /opt/tc/webapps
            // before resolution.
            String defaultLocation = PathUtils.join(catalinaBase, TomcatConfiguration.DEFAULT_TOMCAT_WAR_LOCATION);
            webappPathValues.add(FileAndFolderUtils.resolveAbsolutePath(defaultLocation));
            CONSOLE_LOG.warn("Failed to read 'server.xml' file, using the default tomcat war location '{}'", webappPathValues.get(0), e);
        }

        return webappPathValues;
    }

    private void logDetectedValues() {
        // Zero entries happen when server.xml has no Host with a non-empty appBase.
        switch (webappPathValues.size()) {
        case 0:
            CONSOLE_LOG.info("no webapp value was detected");
            break;
        case 1:
            CONSOLE_LOG.info("detected webapp value={}", webappPathValues.get(0));
            break;
        default:
            CONSOLE_LOG.info("detected webapp values:{}", webappPathValues);
            break;
        }
    }
}
