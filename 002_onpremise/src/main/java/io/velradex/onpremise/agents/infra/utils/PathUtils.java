package io.velradex.onpremise.agents.infra.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class PathUtils {

    private PathUtils() {
    }

    public static String join(String... segments) {
        return join(Arrays.asList(segments));
    }

    /**
     * Joins with File.separator. Segments split from "/a/b" start with "", so the result keeps the
     * leading separator.
     */
    public static String join(List<String> segments) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                builder.append(File.separator);
            }
            builder.append(segments.get(i));
        }
        return builder.toString();
    }
}
