package io.velradex.onpremise.agents.infra.serviceproxy.labids;

import io.velradex.onpremise.agents.infra.types.BuildSessionData;

public interface LabIdsServiceProxy {
    /**
     * The build session the server holds for the lab id, or null when it has none or cannot say.
     */
    BuildSessionData getBuildSessionData(String labId);
}
