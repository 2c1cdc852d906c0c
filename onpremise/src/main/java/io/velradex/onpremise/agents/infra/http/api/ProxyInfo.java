package io.velradex.onpremise.agents.infra.http.api;

import io.velradex.onpremise.agents.infra.utils.StringUtils;
import lombok.Getter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A proxy given as {@code [http|https://][user:password@]host[:port][/]}. Without a protocol it is
 * "http"; without a port 80 for http and 443 for https; without credentials user and password are
 * "". A null or empty value is an empty proxy (none).
 */
@Getter
public class ProxyInfo {

    private static final Pattern PROXY_PATTERN =
        Pattern.compile("^(?:(https?)://)?(?:([^:@/]*):([^@/]*)@)?([^:@/]+)(?::(\\d+))?/?$");
    /**
     * A value that starts as a protocol ("http", "https:...") without "://host" is a broken URL,
     * not a host name.
     */
    private static final Pattern BROKEN_PROTOCOL_PATTERN = Pattern.compile("^https?(:.*)?$");

    private final boolean empty;
    private String protocol;
    private String host;
    private int port;
    private String user = "";
    private String password = "";

    /**
     * @throws IllegalArgumentException when the value is not empty and not of the form above
     */
    public ProxyInfo(String value) {
        empty = StringUtils.isNullOrEmpty(value);
        if (empty) {
            return;
        }
        Matcher matcher = PROXY_PATTERN.matcher(value);
        if (!matcher.matches() || (matcher.group(1) == null && BROKEN_PROTOCOL_PATTERN.matcher(value).matches())) {
            throw new IllegalArgumentException("Invalid proxy value '" + value
                + "', expected [http|https://][user:password@]host[:port]");
        }
        protocol = matcher.group(1) == null ? "http" : matcher.group(1);
        if (matcher.group(2) != null) {
            user = matcher.group(2);
            password = matcher.group(3);
        }
        host = matcher.group(4);
        port = matcher.group(5) != null ? Integer.parseInt(matcher.group(5)) : ("https".equals(protocol) ? 443 : 80);
    }

    public boolean isAuthorized() {
        return !user.isEmpty();
    }

    /**
     * "protocol://host:port", without the credentials.
     */
    public String getUrlString() {
        return protocol + "://" + host + ":" + port;
    }

    @Override
    public String toString() {
        if (empty) {
            return "ProxyInfo{empty}";
        }
        return "ProxyInfo{url=" + getUrlString() + ", user='" + user + "'}";
    }
}
