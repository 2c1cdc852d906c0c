/*
 * Builds a line identifier by joining a file name and line number with a pipe, e.g. "A.java|42".
 */
package io.velradex.onpremise.agents.commons.instrument.utils;

public class LineNamingHelper {

    public LineNamingHelper() {

    }

    public String createUniqueId(String fileName, int lineNumber) {
        return fileName + "|" + lineNumber;
    }
}
