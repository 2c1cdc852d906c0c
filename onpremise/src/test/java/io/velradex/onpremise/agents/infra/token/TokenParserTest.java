/*
 * Checks TokenParser.parseAndValidate on a well-formed token, on null and empty input, on
 * malformed tokens and on a payload missing both required fields. An invalid token yields
 * TokenData with isValid false rather than an exception.
 */
package io.velradex.onpremise.agents.infra.token;

import org.testng.Assert;
import org.testng.annotations.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@Test(groups = {"UnitTest"})
public class TokenParserTest {

    // Builds header.payload.signature; the valid-token test passes with this literal signature
    // part.
    private static String token(String payloadJson) {
        return encode("{\"alg\":\"none\"}") + "." + encode(payloadJson) + ".signature";
    }

    private static String encode(String json) {
        // URL-safe base64 without padding, the encoding JWT segments use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void validToken_givesCustomerIdAndServer() {
        TokenData data = TokenParser.parseAndValidate(token("{\"customerId\":\"cust1\",\"server\":\"http://127.0.0.1:8080/api\"}"));

        // toStringErrors is the assertion message, so a failure shows the parser's reasons.
        Assert.assertTrue(data.isValid(), data.toStringErrors());
        Assert.assertEquals(data.getCustomerId(), "cust1");
        Assert.assertEquals(data.getServer(), "http://127.0.0.1:8080/api");
    }

    @Test
    public void emptyToken_isInvalid() {
        // Both null and "" return invalid data instead of throwing.
        Assert.assertFalse(TokenParser.parseAndValidate(null).isValid());
        Assert.assertFalse(TokenParser.parseAndValidate("").isValid());
    }

    @Test
    public void malformedToken_isInvalid() {
        // not three parts
        Assert.assertFalse(TokenParser.parseAndValidate("abc.def").isValid());
        // payload is base64url but not JSON
        Assert.assertFalse(TokenParser.parseAndValidate(encode("{}") + "." + encode("not json") + ".sig").isValid());
    }

    @Test
    public void missingCustomerIdAndServer_listsBothErrors() {
        TokenData data = TokenParser.parseAndValidate(token("{\"other\":1}"));

        Assert.assertFalse(data.isValid());
        // Errors are joined with "; ", customerId first, then server.
        Assert.assertEquals(data.toStringErrors(), "customerId is missing; server is missing");
    }
}
