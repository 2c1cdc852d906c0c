/*
 * Splits a token at its dots, decodes the middle part from base64url into a JSON map, and copies
 * customerId and server into a TokenData, recording each problem as an error instead of throwing.
 * The structural checks (empty, part count, payload) return at the first failure; only the two
 * field checks can both add an error.
 */
package io.velradex.onpremise.agents.infra.token;

import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * A token is {@code <base64url(header JSON)>.<base64url(payload JSON)>.<signature>}; the payload names
 * customerId and server. The signature is not checked.
 */
public final class TokenParser {

    private static final String CUSTOMER_ID = "customerId";
    private static final String SERVER = "server";

    private TokenParser() {
    }

    /**
     * Never throws: every problem is an error of the returned data.
     */
    public static TokenData parseAndValidate(String token) {
        TokenData tokenData = new TokenData();
        if (StringUtils.isNullOrEmpty(token)) {
            tokenData.addError("token is empty");
            return tokenData;
        }

        // The -1 limit keeps trailing empty parts, so "a.b." counts as three parts and passes this
        // check while "a.b" fails with a count of 2.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            tokenData.addError("token must have three dot-separated parts, found " + parts.length);
            return tokenData;
        }

        Map<?, ?> payload = readPayload(parts[1]);
        if (payload == null) {
            tokenData.addError("token payload is not base64url-encoded JSON");
            return tokenData;
        }

        // Values that are not strings are kept as their toString text.
        tokenData.setCustomerId(stringValue(payload.get(CUSTOMER_ID)));
        tokenData.setServer(stringValue(payload.get(SERVER)));
        if (StringUtils.isNullOrEmpty(tokenData.getCustomerId())) {
            tokenData.addError("customerId is missing");
        }
        if (StringUtils.isNullOrEmpty(tokenData.getServer())) {
            tokenData.addError("server is missing");
        }
        return tokenData;
    }

    private static Map<?, ?> readPayload(String encodedPayload) {
        try {
            String json = new String(Base64.getUrlDecoder().decode(encodedPayload), StandardCharsets.UTF_8);
            return JsonObjectMapper.fromJson(json, Map.class);
        } catch (RuntimeException e) {
            // A bad base64url string throws IllegalArgumentException, a RuntimeException, so it
            // ends here and becomes the payload error.
            return null;
        }
    }

    private static String stringValue(Object value) {
        return (value == null) ? null : value.toString();
    }
}
