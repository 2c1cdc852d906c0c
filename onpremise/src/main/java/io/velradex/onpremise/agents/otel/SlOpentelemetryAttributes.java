/*
 * Groups the attribute key strings into nested holders: the standard service name, test identity
 * and result keys, and an agent instance resource key.
 */
package io.velradex.onpremise.agents.otel;

public class SlOpentelemetryAttributes {

    /**
     * service.name is the OpenTelemetry semantic-convention key, not an sl-prefixed one.
     */
    public static class OtelAttributes {
        public static final String SERVICE_NAME = "service.name";
    }

    /**
     * Every key here shares the sl.test prefix. The first group describes the test and its
     * framework; the second names the variant, branch, app, build, session, stage and execution it
     * ran under.
     */
    public static class TestAttributes {
        // test attributes
        public static final String TEST_FRAMEWORK_VERSION = "sl.test.framework.version";
        public static final String TEST_FRAMEWORK = "sl.test.framework.name";
        public static final String IS_TEST = "sl.test.is";
        public static final String TEST_NAME = "sl.test.name";
        public static final String TEST_RESULT = "sl.test.result";


        // test data attributes
        public static final String TEST_VARIANT_ID = "sl.test.variant_id";
        public static final String TEST_BRANCH_NAME = "sl.test.branch_name";
        public static final String TEST_APP_NAME = "sl.test.app_name";
        public static final String TEST_BUILD_NAME = "sl.test.build_name";
        public static final String TEST_BUILD_SESSION_ID = "sl.test.build_session_id";
        public static final String TEST_STAGE_NAME = "sl.test.stage_name";
        public static final String TEST_EXECUTION_ID = "sl.test.execution_id";
    }


    /**
     * Kept apart from the test keys because it describes the agent instance as a resource.
     */
    public static class ResourceAttributes {
        public static final String AGENT_INSTANCE_ID = "sl.agent.instance_id";
    }
}
