/*
 * Lombok generates accessors and both constructors, so the body can be built in one call or built
 * empty and filled through setters.
 */
package io.velradex.onpremise.agents.logs.service.proxy.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The body of POST /v2/logsubmission/.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubmitLogsRequest {
    private String customerId;
    private String appName;
    private String labId;
    private LogData logData;
}
