package io.velradex.onpremise.agents.infra.http.client;

import javax.net.ssl.SSLException;
import java.security.InvalidAlgorithmParameterException;

/**
 * Recognizes failures the client handles by sending the request again. The telling exception is
 * the one thrown or one of its first two causes.
 */
public class ExceptionMatchers {

    private static final int CAUSES_CHECKED = 2;

    /**
     * A BouncyCastle provider ahead of SunEC that cannot handle the server's EC parameters.
     */
    public static boolean isBouncyCastleProviderException(Throwable e) {
        return matches(e, InvalidAlgorithmParameterException.class, "parameter object not a ECParameterSpec");
    }

    /**
     * A TLS connection whose other end has gone.
     */
    public static boolean isSslBrokenPipeException(Throwable e) {
        return matches(e, SSLException.class, "Broken pipe");
    }

    private static boolean matches(Throwable e, Class<? extends Throwable> type, String messagePart) {
        Throwable current = e;
        for (int depth = 0; depth <= CAUSES_CHECKED && current != null; depth++) {
            String message = current.getMessage();
            if (type.isInstance(current) && message != null && message.contains(messagePart)) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }
}
