package io.velradex.onpremise.agents.bootstrapping.ftv.settings;

import lombok.Generated;
import io.velradex.onpremise.agents.commons.defaultfiles.DefaultFileResolver;
import io.velradex.onpremise.agents.commons.defaultfiles.WebAppSettings;
import io.velradex.onpremise.agents.commons.defaultfiles.tomcat.TomcatWebappPathDetector;
import io.velradex.onpremise.agents.commons.main.AgentOptions;
import io.velradex.onpremise.agents.infra.configuration.CIProps;
import io.velradex.onpremise.agents.infra.configuration.PropertiesFileReader;
import io.velradex.onpremise.agents.infra.configuration.SLBaseSettings;
import io.velradex.onpremise.agents.infra.configuration.SLPropertiesFilter;
import io.velradex.onpremise.agents.infra.utils.ArgumentFileReader;
import io.velradex.onpremise.agents.infra.utils.StringUtils;
import io.velradex.onpremise.agents.infra.utils.jvm.JvmUtils;

/**
 * SLSettings is retrieving the settings of velradex from various different input resources.
 * It retrieves them in serial way.
 */
public class SLSettings extends SLBaseSettings {
    public final static String JBOSS_MODULES_PKGS_PROPERTY = "jboss.modules.system.pkgs";
    public final static String VELRADEX_PKG = "io.velradex";

    final static String VELRADEX_DISABLED = "VelraDex is disabled";

    private final DefaultFileResolver defaultFilesResolver = new DefaultFileResolver();
    private final TomcatWebappPathDetector tomcatPathDetector = new TomcatWebappPathDetector();

    private WebAppSettings webAppSettings = new WebAppSettings();
    private AgentOptions agentOptions;
    private boolean initBuildSessionId;

    public SLSettings(String agentArgs, boolean initBuildSessionId) {
        agentOptions = new AgentOptions(agentArgs);
        this.initBuildSessionId = initBuildSessionId;
    }

    public SLSettings(String agentArgs) {
        this(agentArgs, false);
    }

    public boolean execute() {
        PropertiesFileReader.tryReadPropertiesFile();

        setSLPropertiesFromAgentOptions();
        initWebappLocation();

        detectAndConfigureJBoss();

        if (initToken()) {
            return initBuildSessionId ? new BuildSessionIdResolver(webAppSettings, getToken(), getTokenData().getServer()).resolve() : true;
        } else {
            CONSOLE_LOG.error("Please provide valid token. VelraDex is disabled");
            return false;
        }
    }

    private boolean initToken() {
        CONSOLE_LOG.info(START_INIT_TOKEN);

        try {

            String tokenFile = lookForTokenFile();
            String tokenValue = ArgumentFileReader.resolve(CIProps.getProperty("sl.token"), tokenFile);
            return applyTokenDataIfValid(tokenValue);
        } catch (Exception e) {
            CONSOLE_LOG.error("Failed to use the specified token. Error:", e);
            CONSOLE_LOG.info(END_INIT_TOKEN);
            return false;
        }
    }


    protected void initWebappLocation() {
        webAppSettings.setWebappLocationPropValue(System.getProperty("sl.webappLocation"));
        webAppSettings.setRunningOnTomcat(WebServersUtils.isRunningOnTomcat());

        if (webAppSettings.isRunningOnTomcat()) {
            initTomcatWebAppLocation();
        }

        if (!webAppSettings.isEmpty()) {
            CONSOLE_LOG.info("web-app settings was initialized:" + webAppSettings);
        }
    }

    protected void initTomcatWebAppLocation() {
        if (StringUtils.isNotEmpty(webAppSettings.getWebappLocationPropValue())) {
            webAppSettings.addLocation(webAppSettings.getWebappLocationPropValue());
            return;
        }
        webAppSettings.setTomcatWebappLocations(tomcatPathDetector.detect());
    }


    protected void detectAndConfigureJBoss() {
        if (WebServersUtils.isRunningOnJBoss()) {
            CONSOLE_LOG.info("JBOSS was detected in run command:" + JvmUtils.getRunCommand());

            String jboss_pkgs = System.getProperty(JBOSS_MODULES_PKGS_PROPERTY);
            if (StringUtils.isNotEmpty(jboss_pkgs)) {
                if (jboss_pkgs.contains(VELRADEX_PKG)) {
                    CONSOLE_LOG.info("The systemProperty '{}' already contains velradex package settings:'{}'", JBOSS_MODULES_PKGS_PROPERTY, jboss_pkgs);
                    return;
                }
                jboss_pkgs = jboss_pkgs + "," + VELRADEX_PKG;
            } else {
                jboss_pkgs = VELRADEX_PKG;
            }
            System.setProperty(JBOSS_MODULES_PKGS_PROPERTY, jboss_pkgs);
            webAppSettings.initJbossLocation();
            CONSOLE_LOG.info("JBOSS settings: property '{}'='{}', webAppLocation={}", JBOSS_MODULES_PKGS_PROPERTY, jboss_pkgs, webAppSettings.getWebappLocationPropValue());
        }
    }

    private String lookForTokenFile() {
        if (CIProps.useCIProperties() && StringUtils.isNotEmpty(System.getProperty(CIProps.toCIPropertyName("sl.token")))) {
            CONSOLE_LOG.info("CI agent is using defined property '{}'", CIProps.toCIPropertyName("sl.token"));
            return null;
        }
        if (StringUtils.isNotEmpty(System.getProperty("sl.token"))) {
            if (StringUtils.isNotEmpty(System.getProperty("sl.tokenFile"))) {
                CONSOLE_LOG.warn("Both '{}' and '{}' properties are defined, property '{}'  will be reset.", "sl.token", "sl.tokenFile", "sl.tokenFile");
                System.clearProperty("sl.tokenFile");
            }
            return null;
        }

        return defaultFilesResolver.resolveTokenFileLocation(webAppSettings);
    }

    protected void setSLPropertiesFromAgentOptions() {
        CONSOLE_LOG.info("[ Setting SL properties from agent options...");

        for (String key : agentOptions.getParsedAgentArgs().keySet()) {
            if (SLPropertiesFilter.isSlProperty(key)) {
                CIProps.setProperty(key, (String) agentOptions.getParsedAgentArgs().get(key));
                CONSOLE_LOG.info("The systemProperty '{}' was set to '{}'", key, agentOptions.getParsedAgentArgs().get(key));
            }
        }
        CONSOLE_LOG.info("... done Setting SL properties from agent options]");
    }

    @Generated
    public WebAppSettings getWebAppSettings() {
        return webAppSettings;
    }

    @Generated
    public AgentOptions getAgentOptions() {
        return agentOptions;
    }
}
