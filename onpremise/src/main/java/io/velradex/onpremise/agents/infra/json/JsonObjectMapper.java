/*
 * Converts objects to and from JSON through one static Jackson ObjectMapper, and wraps Jackson's
 * checked processing errors in a RuntimeException that names the class involved, so callers need
 * not declare them.
 */
package io.velradex.onpremise.agents.infra.json;

import io.velradex.dependencies.com.fasterxml.jackson.core.JsonProcessingException;
import io.velradex.dependencies.com.fasterxml.jackson.databind.DeserializationFeature;
import io.velradex.dependencies.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One shared mapper. JSON is written compact, properties in declaration order; unknown properties are
 * ignored when reading.
 */
public final class JsonObjectMapper {

    /**
     * Shared by every caller; an ObjectMapper configured once before use can serve many threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonObjectMapper() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to write JSON of " + value.getClass().getName(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // Thanks to the setting above, extra fields in the JSON do not fail the read.
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to read JSON as " + type.getName(), e);
        }
    }
}
