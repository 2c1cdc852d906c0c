/*
 * Holds one test's span. The constructor collects the start attributes and puts the execution id
 * and test name into the current baggage. start opens the span and makes it current, and end adds
 * the end attributes, ends the span and closes both scopes. Attributes are gathered in two
 * builders: one is applied when the span starts and the other just before it ends. Calls must come
 * in the order constructor, start, end, because end uses the span and scope that start sets.
 */
package io.velradex.opentelemetry;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.otel.SlOpentelemetryAttributes.TestAttributes;

import java.util.Locale;
import java.util.Map;

class SlSpan {
    private static final Logger LOGGER = LogFactory.getLogger(SlSpan.class);

    private String testName;
    private Span span;
    private final AttributesBuilder startAttributesBuilder = Attributes.builder();
    private final AttributesBuilder endAttributesBuilder = Attributes.builder();
    /**
     * Scope of the baggage made current in the constructor; it is closed last in end.
     */
    private Scope scope;
    private Scope spanScope;

    public SlSpan(String executionId, String testName, String framework, String variantId, Map<String, Object> attributes) {
        // withTestName has to run here because start names the span from the testName field it
        // sets. withFrameworkVersion is passed the framework string and derives the version from
        // it.
        this.withExecutionId(executionId)
                .withTestName(testName)
                .withFramework(framework)
                .withFrameworkVersion(framework)
                .withVariantId(variantId)
                .withIsTest(true)
                .withStartAttributes(attributes);
        addBaggage(executionId, testName);
    }

    public void start(Tracer tracer, Context context) {
        span = tracer
                .spanBuilder(testName)
                .setParent(context)
                .setAllAttributes(startAttributesBuilder.build())
                .startSpan();

        // Making the span current lets Span.current() in the caller read this span's trace id. The
        // scope is kept so that end can close it.
        spanScope = span.makeCurrent();
    }

    public void end(String result, Map<String, Object> attributes) {
        this.withResult(result).withEndAttributes(attributes);
        span.setAllAttributes(endAttributesBuilder.build());
        span.end();
        // Scopes close in the reverse order of opening: first the span scope opened in start, then
        // the baggage scope opened in the constructor.
        spanScope.close();
        if(scope != null) scope.close();
    }

    private SlSpan withExecutionId(String executionId) {
        startAttributesBuilder.put(TestAttributes.TEST_EXECUTION_ID, executionId);
        return this;
    }

    private SlSpan withTestName(String testName) {
        this.testName = testName;
        startAttributesBuilder.put(TestAttributes.TEST_NAME, testName);
        return this;
    }

    private SlSpan withFramework(String framework) {
        startAttributesBuilder.put(TestAttributes.TEST_FRAMEWORK, framework);
        return this;
    }

    private SlSpan withFrameworkVersion(String framework) {
        startAttributesBuilder.put(TestAttributes.TEST_FRAMEWORK_VERSION, getFrameworkVersion(framework));
        return this;
    }

    private SlSpan withResult(String result) {
        endAttributesBuilder.put(TestAttributes.TEST_RESULT, result);
        return this;
    }

    private SlSpan withVariantId(String variantId) {
        startAttributesBuilder.put(TestAttributes.TEST_VARIANT_ID, variantId);
        return this;
    }

    private SlSpan withIsTest(boolean isTest) {
        startAttributesBuilder.put(TestAttributes.IS_TEST, isTest);
        return this;
    }

    private SlSpan withAttribute(AttributesBuilder attributesBuilder, String key, Object value) {
        // A null value is stored as an empty string. None of the type checks below match null, so
        // nothing overwrites it. Values of any other type, such as Short or a list, add no
        // attribute.
        if (value == null) {
            attributesBuilder.put(key, "");
        }

        if (value instanceof Boolean) {
            attributesBuilder.put(key, (boolean) value);
        } else if (value instanceof String) {
            attributesBuilder.put(key, (String) value);
        } else if (value instanceof Float) {
            attributesBuilder.put(key, (float) value);
        } else if (value instanceof Double) {
            attributesBuilder.put(key, (double) value);
        } else if (value instanceof Integer) {
            attributesBuilder.put(key, (int) value);
        } else if (value instanceof Long) {
            attributesBuilder.put(key, (long) value);
        }
        return this;
    }

    private SlSpan withAttributes(AttributesBuilder attributesBuilder, Map<String, Object> attributes) {
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                withAttribute(attributesBuilder, entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    private SlSpan withStartAttributes(Map<String, Object> attributes) {
        return withAttributes(startAttributesBuilder, attributes);
    }

    private SlSpan withEndAttributes(Map<String, Object> attributes) {
        return withAttributes(endAttributesBuilder, attributes);
    }

    // ex. junit 4.4.13.2 -> 4.x
    static String getFrameworkVersion(String framework) {
        // Every digit in the string is kept. So "JUnit Jupiter 5.9" gives "59" and then "5.x",
        // while "TestNG 7.4" gives "" because the name lacks junit. framework must not be null,
        // since replaceAll is called on it.
        String frameworkVersion;
        // The first digit is the major version: junit 5.4.2 -> 5.x
        String digits = framework.replaceAll("[^0-9]", "");
        if (framework.toLowerCase(Locale.ROOT).contains("junit") && digits.startsWith("4")) {
            frameworkVersion = "4.x";
        }
        else if (framework.toLowerCase(Locale.ROOT).contains("junit") && digits.startsWith("5")) {
            frameworkVersion = "5.x";
        }
        else {
            frameworkVersion = "";
        }
        return frameworkVersion;
    }

    private synchronized void addBaggage(String executionId, String testName) {
        // Adds the two keys on top of whatever baggage is current and makes the result the current
        // context. The returned scope is closed in end.
        scope = Baggage.current().toBuilder()
                .put(CodeCoverageContextProvider.EXECUTION_ID_BAGGAGE_KEY, executionId)
                .put(CodeCoverageContextProvider.TEST_NAME_BAGGAGE_KEY, testName)
                .build().makeCurrent();
        LOGGER.debug("added baggage: {}", Baggage.current());
    }
}
