/*
 * One batch of log lines, carried inside a SubmitLogsRequest to the server.
 */
package io.velradex.onpremise.agents.logs.service.proxy.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogData {
    private List<String> logs;
}
