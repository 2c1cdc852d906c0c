package io.velradex.onpremise.agents.commons.defaultfiles;

import io.velradex.onpremise.agents.infra.utils.PathUtils;
import io.velradex.onpremise.agents.infra.utils.StringUtils;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the web application lies: the sl.webappLocation value and the folders detected for the web
 * server. DefaultFileResolver looks for the default files there.
 */
public class WebAppSettings {
    private static final String JBOSS_SERVER_BASE_DIR = "jboss.server.base.dir";
    private static final String JBOSS_DEPLOYMENTS = "deployments";

    @Getter @Setter private String webappLocationPropValue;
    @Getter @Setter private boolean runningOnTomcat;
    @Getter private List<String> locations = new ArrayList<>();

    public void addLocation(String location) {
        locations.add(location);
    }

    public void setTomcatWebappLocations(List<String> tomcatWebappLocations) {
        locations = new ArrayList<>(tomcatWebappLocations);
    }

    /**
     * Without an sl.webappLocation value, JBoss's deployments folder under jboss.server.base.dir
     * is the web application's location.
     */
    public void initJbossLocation() {
        String serverBaseDir = System.getProperty(JBOSS_SERVER_BASE_DIR);
        if (StringUtils.isNullOrEmpty(webappLocationPropValue) && StringUtils.isNotEmpty(serverBaseDir)) {
            webappLocationPropValue = PathUtils.join(serverBaseDir, JBOSS_DEPLOYMENTS);
        }
        if (StringUtils.isNotEmpty(webappLocationPropValue)) {
            addLocation(webappLocationPropValue);
        }
    }

    public boolean isEmpty() {
        return locations.isEmpty() && StringUtils.isNullOrEmpty(webappLocationPropValue);
    }

    @Override
    public String toString() {
        return String.format("(webappLocation=%s, runningOnTomcat=%s, locations=%s)", webappLocationPropValue, runningOnTomcat, locations);
    }
}
