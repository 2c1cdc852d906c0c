package io.velradex.onpremise.agents.java.footprints.codecoveragev2.api;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The test that is current: its name and the id of its execution.
 */
@AllArgsConstructor
@Data
public class CodeCoverageContext {
    private String testName;
    private String executionId;
}
