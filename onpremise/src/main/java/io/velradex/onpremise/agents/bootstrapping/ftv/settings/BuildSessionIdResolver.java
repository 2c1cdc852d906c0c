package io.velradex.onpremise.agents.bootstrapping.ftv.settings;

import lombok.Generated;
import io.velradex.onpremise.agents.commons.defaultfiles.DefaultFileResolver;
import io.velradex.onpremise.agents.commons.defaultfiles.WebAppSettings;
import io.velradex.onpremise.agents.infra.configuration.CIProps;
import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.serviceproxy.labids.LabIdsServiceProxy;
import io.velradex.onpremise.agents.infra.serviceproxy.labids.LabIdsServiceProxyHandler;
import io.velradex.onpremise.agents.infra.types.BuildSessionData;
import io.velradex.onpremise.agents.infra.utils.ArgumentFileReader;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

public class BuildSessionIdResolver {
    private static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();
    private final DefaultFileResolver defaultFilesResolver = new DefaultFileResolver();

    private static final String START_RESOLVE_BSID = "[Resolve buildSessionId ...";
    private static final String END_RESOLVE_BSID = "...done. Resolve buildSessionId]";

    private WebAppSettings webAppSettings;
    private LabIdsServiceProxy labIdsProxy;

    public BuildSessionIdResolver(WebAppSettings webAppSettings, String token, String server) {
        this.webAppSettings = webAppSettings;
        this.labIdsProxy = new LabIdsServiceProxyHandler(token, server, System.getProperty("sl.proxy"));
    }

    private boolean reportSuccess(String messageStr) {
        CONSOLE_LOG.info(messageStr);
        CONSOLE_LOG.info(END_RESOLVE_BSID);
        return true;
    }

    private boolean reportFailure(String messageStr) {
        CONSOLE_LOG.error(messageStr);
        CONSOLE_LOG.info(END_RESOLVE_BSID);
        return false;
    }

    public boolean resolve() {
        CONSOLE_LOG.info(START_RESOLVE_BSID);

        if (isBsIdPropertyDefined()) {
            return reportSuccess("Using buildSessionId from system property");
        }
        if (resolveByBsIdFile()) {
            return reportSuccess("Using buildSessionId from file");
        }
        if (resolveByLabId()) {
            return reportSuccess("Using buildSessionId resolved from labId");
        }
        return reportFailure("The buildSessionId is not resolved. Please provide valid buildSessionId or labId. VelraDex is disabled");
    }

    /*
        Returns:
            false -> Either 'bs id' property is not defined (check by resolveByBsIdFile())
            true -> Bs id property is defined - use it (do not continue to check other resolve options)
     */
    protected boolean isBsIdPropertyDefined() {
        if(CIProps.useCIProperties() && StringUtils.isNotEmpty(System.getProperty(CIProps.toCIPropertyName("sl.buildSessionId")))){
            CONSOLE_LOG.info("CI agent is using defined property '{}'", CIProps.toCIPropertyName("sl.buildSessionId"));
            return true;
        }

        if (StringUtils.isNotEmpty(System.getProperty("sl.buildSessionId"))) {
            if(StringUtils.isNotEmpty(System.getProperty("sl.buildSessionIdFile"))) {
                CONSOLE_LOG.warn("Both '{}' and '{}' properties are defined, property '{}'  will be reset.", "sl.buildSessionId", "sl.buildSessionIdFile", "sl.buildSessionIdFile");
                System.clearProperty("sl.buildSessionIdFile");
            }

            return true;
        }

        return false;
    }

    /*
        Returns:
            false -> Bs id file is not defined (check by resolveByLabId())
            true -> Bs file is defined - use it (do not continue to check other resolve options)
     */
    protected boolean resolveByBsIdFile() {
        String bsIdFile = defaultFilesResolver.resolveBsIdFileLocation(webAppSettings);
        String buildSessionId = ArgumentFileReader.resolve(null, bsIdFile);
        return StringUtils.isNotEmpty(buildSessionId);
    }

    /*
        Returns:
            false -> labId property is not defined, or no buildSessionId was resolved for it
            true -> labId property is defined and was successfully resolved to a buildSessionId. buildSessionId is set to System properties
     */
    protected boolean resolveByLabId() {
        String labId = System.getProperty("sl.labId");
        if (StringUtils.isNullOrEmpty(labId)) {
            return false;
        }

        BuildSessionData bsData = labIdsProxy.getBuildSessionData(labId);
        if (bsData != null && StringUtils.isNotEmpty(bsData.getBuildSessionId())) {
            System.setProperty("sl.buildSessionId", bsData.getBuildSessionId());
            return true;
        }
        return false;
    }

    @Generated
    public void setLabIdsProxy(LabIdsServiceProxy labIdsProxy) {
        this.labIdsProxy = labIdsProxy;
    }
}
