package io.velradex.onpremise.agentevents.eventservice.proxy.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tells the server that the build session has ended.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EndBuildEventRequest {
    private String buildSessionId;
}
