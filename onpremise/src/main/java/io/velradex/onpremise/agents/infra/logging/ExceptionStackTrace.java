/*
 * Returns a throwable's printed stack trace, causes included, as one String by printing it into a
 * StringWriter.
 */
package io.velradex.onpremise.agents.infra.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionStackTrace {

    private ExceptionStackTrace() {
    }

    public static String toString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
